/*
 * Forwards only the true values of the source flow and drops every false. Collection ends only
 * when the source completes or the collector stops.
 */
package ro.priretro.pravila.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrueOnlyFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { value ->
            if (value) {
                collector.emit(value)
            }
        }
    }
}
