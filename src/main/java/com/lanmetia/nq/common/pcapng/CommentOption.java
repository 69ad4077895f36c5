/*
 * Wraps a text comment as a pcapng option with code 1, encoding the text as UTF-8 before passing
 * it to Option.
 */
package com.lanmetia.nq.common.pcapng;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.nio.charset.StandardCharsets;

@Corporate
@Standalone
@Iot
@Lite
public class CommentOption extends Option
{


    private static final int MAX_COMMENT_BYTES = 1024;

    public CommentOption(String comment)
    {
        this(comment.getBytes(StandardCharsets.UTF_8));
    }

    private CommentOption(byte[] utf8)
    {
        // Caps the declared length at 1024 bytes, so Option keeps only the first 1024 bytes of a
        // 1500-byte comment.
        super((short)1, utf8, (short) Math.min(utf8.length, MAX_COMMENT_BYTES));
    }
}
