/*
 * Builds a post editor's media preview and editing controls, and maps stored crop-mode and
 * overlay-color strings to Compose values. PostMiniEditorPanel holds no state of its own: every
 * value arrives as a parameter and every edit leaves through a callback, so the caller must store
 * each change and pass it back for the screen to update. The preview box picks a video player, an
 * image or a placeholder, then layers PostOverlayText on top with dragging enabled. Overlay
 * positions are fractions of the preview box clamped to 0.04..0.86, and colors travel as hex
 * strings resolved against the fixed palette below.
 */
package com.example.ui.home

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.example.ui.theme.BentoPrimary
import com.example.ui.theme.BentoTextMuted

/**
 * Stored crop-mode keys; sanitizePostCropMode accepts only these four.
 */
const val POST_CROP_FILL = "FILL"
const val POST_CROP_FIT = "FIT"
const val POST_CROP_SQUARE = "SQUARE"
const val POST_CROP_VERTICAL = "VERTICAL"

/**
 * List order sets chip order in the editor; each pair's first value is the stored key and its
 * second the label shown on the chip.
 */
val postCropOptions = listOf(
    POST_CROP_FILL to "Preencher",
    POST_CROP_FIT to "Ajustar",
    POST_CROP_SQUARE to "Quadrado",
    POST_CROP_VERTICAL to "Vertical"
)

/**
 * The hex string is the stored form and the paired Color is what gets drawn; lookups ignore case,
 * so "#ffffff" also resolves to white.
 */
val postOverlayColorOptions = listOf(
    "#FFFFFF" to Color.White,
    "#111111" to Color(0xFF111111),
    "#7B2CE8" to Color(0xFF7B2CE8),
    "#22C55E" to Color(0xFF22C55E),
    "#FACC15" to Color(0xFFFACC15),
    "#EF4444" to Color(0xFFEF4444),
    "#38BDF8" to Color(0xFF38BDF8)
)

/**
 * Only FIT letterboxes; FILL, SQUARE, VERTICAL, null and any unknown string all crop to fill the
 * box, so SQUARE and VERTICAL render like FILL here.
 */
fun postContentScale(mode: String?): ContentScale {
    return when (mode) {
        POST_CROP_FIT -> ContentScale.Fit
        else -> ContentScale.Crop
    }
}

/**
 * Returns the option's own key after an exact, case-sensitive match, so "fit" or an empty string
 * falls back to FILL.
 */
fun sanitizePostCropMode(cropMode: String): String {
    return postCropOptions.firstOrNull { it.first == cropMode }?.first ?: POST_CROP_FILL
}

/**
 * Unlike crop mode, this match ignores case and returns the palette's spelling, so "#7b2ce8" comes
 * back as "#7B2CE8"; anything outside the palette becomes "#FFFFFF".
 */
fun sanitizePostOverlayColor(color: String): String {
    return postOverlayColorOptions.firstOrNull { it.first.equals(color, ignoreCase = true) }?.first ?: "#FFFFFF"
}

/**
 * Same case-insensitive lookup as the sanitizer but takes null and returns the Color; null or an
 * unknown hex draws white.
 */
fun postOverlayColor(value: String?): Color {
    return postOverlayColorOptions.firstOrNull { it.first.equals(value, ignoreCase = true) }?.second ?: Color.White
}

/**
 * selectedType is compared against "IMAGE", "VIDEO" and "AUDIO"; any other value is previewed as a
 * text post.
 */
@Composable
fun PostMiniEditorPanel(
    uri: Uri?,
    selectedType: String,
    caption: String,
    onCaptionChange: (String) -> Unit,
    linkUrl: String,
    onLinkUrlChange: (String) -> Unit,
    overlayText: String,
    onOverlayTextChange: (String) -> Unit,
    overlayX: Float,
    overlayY: Float,
    onOverlayPositionChange: (Float, Float) -> Unit,
    overlayColor: String,
    onOverlayColorChange: (String) -> Unit,
    cropMode: String,
    onCropModeChange: (String) -> Unit,
    coverUri: Uri?,
    onCoverClick: (() -> Unit)? = null,
    compact: Boolean = false
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Compact mode uses a taller 9:13 box instead of 4:5; the overlay position is a fraction,
        // so it scales with either shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(if (compact) 9f / 13f else 4f / 5f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF101018)),
            contentAlignment = Alignment.Center
        ) {
            // A chosen cover wins; otherwise only images preview the picked media directly.
            val preview = coverUri ?: if (selectedType == "IMAGE") uri else null
            // A video with a source always plays here, even when a cover was chosen; the cover
            // image shows for a video only while uri is null.
            if (selectedType == "VIDEO" && uri != null) {
                EditorVideoPreview(uri = uri)
            } else if (preview != null) {
                AsyncImage(
                    model = preview,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = postContentScale(cropMode)
                )
            } else if (selectedType == "VIDEO") {
                // Reached only for a video with neither a source nor a cover.
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Default.Movie, contentDescription = null, modifier = Modifier.size(52.dp), tint = Color.White)
                    Text("Previa do video", color = Color.White.copy(alpha = 0.78f), fontSize = 13.sp)
                }
            } else if (selectedType == "AUDIO") {
                Text("Audio", color = Color.White, fontWeight = FontWeight.Bold)
            } else {
                // Covers text posts, unknown types and an image with no uri and no cover; the
                // caption is shown, or a prompt when it is blank.
                Text(
                    text = caption.ifBlank { "Escreva algo" },
                    modifier = Modifier.padding(22.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 24.sp,
                    textAlign = TextAlign.Center
                )
            }
            // Declared last in the Box so it draws above whichever preview branch ran; it renders
            // nothing when overlayText is blank.
            PostOverlayText(
                text = overlayText,
                x = overlayX,
                y = overlayY,
                color = overlayColor,
                fontSize = 22,
                draggable = true,
                onPositionChange = onOverlayPositionChange
            )
        }
        // Selection is exact string equality, so an unsanitized cropMode such as "fit" leaves
        // every chip unselected.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            items(postCropOptions) { option ->
                FilterChip(
                    selected = cropMode == option.first,
                    onClick = { onCropModeChange(option.first) },
                    label = { Text(option.second) }
                )
            }
        }
        // The cover button appears only for videos and only when the caller supplies a handler;
        // its label changes once a cover exists.
        if (selectedType == "VIDEO" && onCoverClick != null) {
            OutlinedButton(onClick = onCoverClick, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(if (coverUri == null) "Escolher capa do video" else "Trocar capa do video")
            }
        }
        OutlinedTextField(
            value = overlayText,
            onValueChange = onOverlayTextChange,
            label = { Text("Texto sobre a midia") },
            leadingIcon = { Icon(Icons.Default.TextFields, contentDescription = null) },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 3
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            items(postOverlayColorOptions) { option ->
                val selected = overlayColor.equals(option.first, ignoreCase = true)
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(option.second)
                        .border(if (selected) 3.dp else 1.dp, if (selected) BentoPrimary else Color.Gray, CircleShape)
                        .clickable { onOverlayColorChange(option.first) }
                )
            }
        }
        OutlinedTextField(
            value = caption,
            onValueChange = onCaptionChange,
            label = { Text("Legenda do post") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2,
            maxLines = 5
        )
        OutlinedTextField(
            value = linkUrl,
            onValueChange = onLinkUrlChange,
            label = { Text("Link opcional") },
            leadingIcon = { Icon(Icons.Default.Link, contentDescription = null) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // The chip has an empty click handler and label; it only marks that media has been picked.
        if (uri != null) {
            AssistChip(
                onClick = {},
                label = {},
                leadingIcon = { Icon(Icons.Default.CheckCircle, contentDescription = null) }
            )
        } else {
            Text("Escolha uma foto, video ou audio para habilitar a previa real.", color = BentoTextMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Hosts a platform VideoView that loops the given uri and reloads it when the uri changes.
 */
@Composable
internal fun EditorVideoPreview(uri: Uri) {
    // The string form keys the holder, the disposal effect and the view tag below.
    val uriString = remember(uri) { uri.toString() }
    // Keeps a reference to the live view so onDispose can stop playback; a fresh holder is created
    // for each new uri string.
    val current = remember(uriString) { mutableStateOf<VideoView?>(null) }

    // Runs its cleanup when the uri string changes or the preview leaves composition, stopping the
    // held view and clearing the reference.
    DisposableEffect(uriString) {
        onDispose {
            current.value?.stopPlayback()
            current.value = null
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            VideoView(context).apply {
                // Recorded at creation so cleanup can reach the view before any update has run.
                current.value = this
                // The controller is anchored to this view so its playback controls attach to the
                // video.
                setMediaController(MediaController(context).also { it.setAnchorView(this) })
                setVideoURI(uri)
                // Once the source is prepared, playback is set to loop and started on this view.
                setOnPreparedListener { player ->
                    player.isLooping = true
                    start()
                }
                requestFocus()
            }
        },
        update = { view ->
            current.value = view
            // The tag holds the loaded source so the video is only reloaded when it changes.
            if (view.tag != uriString) {
                // Recording the source here is what lets later updates with the same uri skip
                // reloading.
                view.tag = uriString
                view.setVideoURI(uri)
                // The listener is installed again for the new source so it also loops and
                // autostarts.
                view.setOnPreparedListener { player ->
                    player.isLooping = true
                    view.start()
                }
                view.requestFocus()
            }
        }
    )
}

/**
 * x and y are fractions of the enclosing box and place the text's top-left corner; a null
 * coordinate means 0.5.
 */
@Composable
fun PostOverlayText(
    text: String?,
    x: Float?,
    y: Float?,
    color: String?,
    fontSize: Int,
    draggable: Boolean = false,
    onPositionChange: (Float, Float) -> Unit = { _, _ -> }
) {
    val safeText = text.orEmpty()
    // Blank or null text renders nothing, so no drag area exists either.
    if (safeText.isBlank()) return
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Clamping keeps the chip from starting at an edge; for example, x = 1.0 in a 320dp-wide
        // box becomes 0.86, giving about 275dp of start padding.
        val left = (x ?: 0.5f).coerceIn(0.04f, 0.86f)
        val top = (y ?: 0.5f).coerceIn(0.04f, 0.86f)
        // Modifier order matters: the outer padding positions the chip, then the background and
        // drag area cover it, and the inner padding sits inside both.
        Text(
            text = safeText,
            modifier = Modifier
                .padding(start = maxWidth * left, top = maxHeight * top)
                .widthIn(max = 280.dp)
                .background(Color.Black.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                .then(
                    if (draggable) Modifier.pointerInput(constraints) {
                        // The gesture works from local copies seeded with the clamped position.
                        // Keyed on the box's size alone, so the positions this drag reports don't
                        // restart the block and cancel the drag.
                        var dragX = left
                        var dragY = top
                        // Each move adds the pixel delta divided by the box's pixel size; dragging
                        // 50px right in a 1000px-wide box adds 0.05 to dragX.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            // The drag delta is a fraction of the outer box, as the position is.
                            // coerceAtLeast(1) avoids dividing by zero before it has a measured size.
                            dragX = (dragX + dragAmount.x / constraints.maxWidth.coerceAtLeast(1)).coerceIn(0.04f, 0.86f)
                            dragY = (dragY + dragAmount.y / constraints.maxHeight.coerceAtLeast(1)).coerceIn(0.04f, 0.86f)
                            // Every step is reported, and the caller must feed the new position
                            // back as x and y for the text to move. Because the block is not
                            // restarted, dragX and dragY keep their running values for the rest of
                            // the drag.
                            onPositionChange(dragX, dragY)
                        }
                    } else Modifier
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = postOverlayColor(color),
            fontWeight = FontWeight.ExtraBold,
            fontSize = fontSize.sp,
            textAlign = TextAlign.Center,
            maxLines = 6,
            overflow = TextOverflow.Ellipsis
        )
    }
}
