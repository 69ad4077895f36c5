package com.jniwrapper;

/**
 * Holder of a native memory block; disposing it releases the block.
 */
interface MemoryHolder extends Disposable
{
}
