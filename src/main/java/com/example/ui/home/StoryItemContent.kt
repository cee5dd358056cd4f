/*
 * Draws one row of a lazy story list. It takes the story at the given index from items and shows
 * it as a story bubble whose tap calls onOpen with that story. It records which inputs changed and
 * skips the row when none did and skipping is allowed. The tap action is kept in the composer's
 * remembered slot, so it is rebuilt only when its inputs change.
 */
package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.data.remote.PhpStoryDto

class StoryItemContent(
    private val items: List<PhpStoryDto>,
    private val onOpen: (PhpStoryDto) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Dirty flags: mark which parameters changed since the last composition
        var dirty = if ((changed and 0x6) == 0) {
          val scopeBits = if (composer.changed(itemScope)) 0x4 else 0x2
          scopeBits or changed
        } else changed
        if ((changed and 0x30) == 0) {
          val indexBits = if (composer.changed(index)) 0x20 else 0x10
          dirty = dirty or indexBits
        }
        // When skipping, the bubble drawn earlier stays in place.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
          }
          // The index must lie within items, or this throws.
          val stableItem = items[index]
          composer.startReplaceGroup(-1217883783)
          sourceInformation(composer, "C*477@18462L17,477@18426L54:StoriesTab.kt#9egu7s")
          sourceInformationMarkerStart(composer, -316380123, "CC(remember):StoriesTab.kt#9igjgp")
          // A new callback or a different story instance rebuilds the action, so a tap never opens
          // a stale story. Otherwise the same action object is reused across recompositions.
          val invalid = composer.changed(onOpen) or composer.changedInstance(stableItem)
          var cached = composer.rememberedValue()
          if (invalid || cached == Composer.Empty) {
            cached = StoryOpenAction(onOpen, stableItem)
            composer.updateRememberedValue(cached)
          }
          @Suppress("UNCHECKED_CAST")
          val openAction = cached as () -> Unit
          sourceInformationMarkerEnd(composer)
          StoryBubble(stableItem, openAction, composer, 0)
          composer.endReplaceGroup()
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }
}
