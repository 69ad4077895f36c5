package com.jniwrapper;

final class ArgumentEncoder implements CodeVisitor
{

    /**
     * Writes the parameter into the buffer at the given offset unless the callback writer handles it.
     *
     * @param parameter     parameter to write
     * @param source        target buffer
     * @param sourceOffset  offset in the buffer
     * @param forcePacking  passed on to the parameter
     */
    public final void visitArgument(Parameter parameter, Buffer2 source, int sourceOffset, boolean forcePacking)
    {
        // When the callback writer takes the parameter, the parameter is neither written nor
        // attached to the buffer.
        if(!CallbackWriter.tryWrite(parameter, source, sourceOffset))
        {
            parameter.write(source, sourceOffset, forcePacking);
            // Attaching after the write ties the parameter to the buffer location it was just
            // written to.
            parameter.attach(source, sourceOffset, false);
        }
    }

    /**
     * Visits encoder
     *
     * @param encoder      CallbackWriter to visit
     * @param source       target buffer
     * @param sourceOffset offset in the buffer
     * @param forcePacking if the parameter is to be forced to be packed
     */
    public final void visitEncoder(CallbackWriter encoder, Buffer2 source, int sourceOffset, boolean forcePacking)
    {
        encoder.write(source, sourceOffset, forcePacking);
    }
}
