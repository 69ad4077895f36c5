/*
 * Declares callbacks for visiting a parameter or a callback encoder at an argument index.
 */
package com.jniwrapper;

public interface CodeVisitor
{

    void visitArgument(Parameter param, Buffer2 buffer, int argIndex, boolean flatten);

    void visitEncoder(CallbackWriter encoder, Buffer2 buffer, int argIndex, boolean flatten);
}
