package app.syretec.pip.ui.screens

import androidx.compose.foundation.pager.PagerState

/**
 * Animates the pager one page forward from the current page.
 */
internal suspend fun scrollToNextPage(pager: PagerState) {
    // Steps from currentPage, the page nearest the snapped position, not from any in-flight
    // target.
    pager.animateScrollToPage(pager.currentPage + 1)
}
