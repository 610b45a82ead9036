/*
 * Builds the reader's view model from a repository and a context given once, so the lifecycle
 * framework can create it even though it has no no-argument constructor.
 */
package ro.priretro.pravila.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.priretro.pravila.data.PsalmRepository

class PravilaViewModelFactory(
    private val repository: PsalmRepository,
    private val context: Context,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never consulted, so every request yields a PravilaViewModel, and the cast to T
     * is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PravilaViewModel(repository, context) as T
}
