/*
 * Callbacks that report per-index starts, index ranges, byte sizes and completion.
 */
package app.keep

interface TransferListener {
    fun onItemStart(index: Int)
    
    fun onRangeChanged(fromIndex: Int, toIndex: Int)
    
    fun onFinished()
    
    fun onBytesUpdate(index: Int, size: Long)
    
    fun onSizeUpdate(totalSize: Long, hasSize: Long)
}
