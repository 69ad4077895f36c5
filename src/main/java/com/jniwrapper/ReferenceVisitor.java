/*
 * Visitor that binds parameters to a buffer location. TypeMarker parameters are always
 * re-attached, other parameters only when not already at that buffer and offset, and pointer
 * encoders read their address.
 */
package com.jniwrapper;

final class ReferenceVisitor implements CodeVisitor
{
    public final void visitArgument(Parameter p, Buffer2 b, int offset, boolean assignExpression)
    {
        if (p instanceof TypeMarker)
        {
            p.attach(b, offset, true);
        }
        else
        {
            if (!CallbackWriter.matchesLocation(p, b, offset))
            {
                p.attach(b, offset, true);
            }
        }
    }

    public final void visitEncoder(CallbackWriter encoder, Buffer2 b, int offset, boolean assignExpression)
    {
        encoder.read(b, offset, assignExpression);
    }
}
