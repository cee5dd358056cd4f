/*
 * Checks that the publication link helpers round-trip. Deep links, public codes inside share URLs,
 * and app deep links all read back to their publication id. A share URL on another host, a
 * malformed pub code, a missing pub code, or a code with invalid characters each give null.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicationLinksTest {
    @Test
    fun shareLinkReadsBackToItsPublication() {
        assertEquals(12345L, primegranPublicationIdFromUrl(publicationDeepLink(12345)))
        val code = publicationPublicCode(77)
        assertEquals(77L, primegranPublicationIdFromUrl("https://publinks.example/publication/$code"))
        assertEquals(77L, primegranPublicationIdFromUrl(publicationAppDeepLink(77)))
    }

    @Test
    fun foreignHostOrBrokenCodeGivesNull() {
        assertNull(primegranPublicationIdFromUrl("https://elsewhere.example/publication.php?pub=${publicationPublicCode(5)}"))
        assertNull(primegranPublicationIdFromUrl("https://ch.publinks.example/publication.php?pub=p-12"))
        assertNull(primegranPublicationIdFromUrl("https://ch.publinks.example/publication.php"))
        assertNull(publicationIdFromPublicCode("pfwtz!"))
    }
}
