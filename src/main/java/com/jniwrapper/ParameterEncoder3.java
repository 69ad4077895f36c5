/*
 * Classifies native call arguments and flattens them, turning structures and references of up to
 * 16 bytes into instruction sequences built from word and short slots. A static block builds
 * typeCodes3 by copying the inherited typeCodes and adding codes for more parameter classes, and
 * isPlainArgs and isDirectArgs check struct and array members recursively against typeCodes.
 * getTypeCode and flatten follow the same decision path: a 16-byte struct of plain or direct
 * members is handled specially, other structs go through PackedEncoder and References through
 * DirectEncoder. flatten emits a count marker and then, for each argument, either a type marker
 * and the argument, a marker 6 followed by the encoder's instructions, or type and size markers
 * ahead of the argument. Both encoders share EncoderBase's instruction list and its word and short
 * counters, which getTypeCode turns into a code.
 */
package com.jniwrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ParameterEncoder3
    extends ParameterTypes
{
    /**
     * Maps parameter classes to the type codes the encoders switch on; the static block fills it
     * with every typeCodes entry plus the extra classes, so lookups against it see both sets.
     */
    protected static final Map typeCodes3 = new HashMap();

    /**
     * Each Class field caches the result of loadClass on first use, so each class name is resolved
     * once; the last two are package-visible because DirectEncoder reads them.
     */
    private static Class baClass;
    private static Class qClass;
    private static Class caClass;
    private static Class aClass;
    private static Class asClass;
    private static Class cnClass;
    private static Class bgClass;
    private static Class bbClass;
    private static Class chClass;
    private static Class ahClass;
    static Class bdClass;
    static Class csClass;

    // Type codes of the parameter classes handled by this encoder
    static
    {
        // This entry goes into typeCodes before putAll, so typeCodes3 inherits it too; the puts
        // that follow can override inherited entries for the same class.
        typeCodes.put(baClass == null ? (baClass = loadClass("com.jniwrapper.ba")) : baClass, new Integer(2));
        typeCodes3.putAll(typeCodes);
        // Code -2 sends ByteRun members to PackedEncoder's byte-run case, which advances to the
        // last of consecutive ByteRun members and emits that one's bytes one by one.
        typeCodes3.put(qClass == null ? (qClass = loadClass("com.jniwrapper.ByteRun")) : qClass, new Integer(-2));
        // Codes 7 and 8 take the same branches as code 1 in both encoders: DirectEncoder treats
        // them as kind 2, and PackedEncoder adds them to pending bytes or pairs them with a
        // following code-3 member.
        typeCodes3.put(caClass == null ? (caClass = loadClass("com.jniwrapper.Char")) : caClass, new Integer(7));
        typeCodes3.put(aClass == null ? (aClass = loadClass("com.jniwrapper.ByteParameter")) : aClass, new Integer(7));
        typeCodes3.put(asClass == null ? (asClass = loadClass("com.jniwrapper.UnsignedByte")) : asClass, new Integer(7));
        typeCodes3.put(cnClass == null ? (cnClass = loadClass("com.jniwrapper.Int16")) : cnClass, new Integer(8));
        typeCodes3.put(bgClass == null ? (bgClass = loadClass("com.jniwrapper.bg")) : bgClass, new Integer(8));
        typeCodes3.put(bbClass == null ? (bbClass = loadClass("com.jniwrapper.bb")) : bbClass, new Integer(8));
        typeCodes3.put(chClass == null ? (chClass = loadClass("com.jniwrapper.HandleParameter")) : chClass, new Integer(8));
        typeCodes3.put(ahClass == null ? (ahClass = loadClass("com.jniwrapper.UnsignedLong")) : ahClass, new Integer(8));
    }

    /**
     * Returns true when every leaf reached through nested structs and arrays has a typeCodes code
     * other than -1, 3 and 4; an empty member list yields true.
     */
    private static boolean isPlainArgs(Parameter[] args)
    {
        for(int i = 0; i < args.length; i++)
        {
            if(args[i] instanceof StructParameter)
            {
                if(!isPlainArgs(((StructParameter)args[i]).getMembers()))
                {
                    return false;
                }
            } else
            if(args[i] instanceof ArrayParameter)
            {
                if(!isPlainArgs(((ArrayParameter)args[i]).getElements()))
                {
                    return false;
                }
            } else
            {
                int type;
                if((type = lookupType(args[i], typeCodes)) == -1 || type == 3 || type == 4)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Counterpart of isPlainArgs, true only if every leaf has typeCodes code 3 or 4. An empty
     * member list passes both tests, and getTypeCode and flatten then take the plain branch
     * because they test it first.
     */
    private static boolean isDirectArgs(Parameter[] args)
    {
        for(int i = 0; i < args.length; i++)
        {
            if(args[i] instanceof StructParameter)
            {
                if(!isDirectArgs(((StructParameter)args[i]).getMembers()))
                {
                    return false;
                }
            } else
            if(args[i] instanceof ArrayParameter)
            {
                if(!isDirectArgs(((ArrayParameter)args[i]).getElements()))
                {
                    return false;
                }
            } else
            {
                int type;
                if((type = lookupType(args[i], typeCodes)) != 3 && type != 4)
                {
                    return false;
                }
            }
        }

        return true;
    }

    // Classification code of a structure or reference of up to 16 bytes, or 0
    static int getTypeCode(Parameter param)
    {
        int size;
        // Null, a non-positive size or a size above 16 bytes gives 0 at once, as does any struct
        // or reference that its encoder cannot handle.
        if((size = param == null ? 0 : param.getSize()) <= 0 || size > 16)
        {
            return 0;
        }
        if(param instanceof StructParameter)
        {
            // 16-byte structs whose leaves are all plain get 136 and those whose leaves are all
            // direct get 72, both without trying PackedEncoder.
            if(size == 16 && isPlainArgs(((StructParameter)param).getMembers()))
            {
                return 136;
            }
            if(size == 16 && isDirectArgs(((StructParameter)param).getMembers()))
            {
                return 72;
            }

            PackedEncoder enc;
            (enc = new PackedEncoder((StructParameter)param, 2, false)).setAligned(true);
            // The counts are read whether or not encode succeeded, but they are used only when it
            // did.
            boolean encodable = enc.encode();
            int wordCount = enc.getWordCount();
            int shortCount = enc.getShortCount();
            if(encodable)
            {
                // The code starts at 8 and gains one flag: 16 or 32 for a layout with both words
                // and shorts, 1 or 64 for shorts only, 4 or 128 for words only; a layout with
                // neither stays 8.
                int typeCode = 8;
                if(wordCount > 0 && shortCount > 0)
                {
                    long value;
                    // Element 1 of the instruction list is the first instruction after the header;
                    // a handle of 4 there gives 24, any other handle gives 40.
                    if((value = ((Instruction)enc.getInstructions().get(1)).getHandle()) == 4L)
                    {
                        typeCode = 24;
                    } else
                    {
                        typeCode = 40;
                    }
                } else
                if(shortCount > 0)
                {
                    // Example: two short slots give 8 | 64 = 72, and one gives 8 | 1 = 9.
                    typeCode = (int)((long)(8 | (shortCount == 2 ? 64 : 1)));
                } else
                {
                    if(wordCount > 0)
                    {
                        // Example: two words give 8 | 128 = 136, and one gives 8 | 4 = 12.
                        typeCode = (int)(8 | (wordCount == 2 ? 128 : 4));
                    }
                }
                return typeCode;
            }
        } else
        {
            DirectEncoder dir;
            boolean encodable;
            // Only a Reference whose DirectEncoder succeeds reaches the code table; every other
            // parameter falls through to return 0.
            if(param instanceof Reference && (encodable = (dir = new DirectEncoder((Reference)param, 2, false)).encode()))
            {
                int typeCode = 0;
                int wordCount = dir.getWordCount();
                int shortCount = dir.getShortCount();
                int code;
                // Over 8 bytes the counts are tested in order: more than one word gives 136, more
                // than one short 72, one word 40, otherwise 24. Up to 8 bytes, any word gives 12
                // and none gives 9.
                if(param.getSize() > 8)
                {
                    if(wordCount > 1)
                    {
                        code = 136;
                    } else
                    if(shortCount > 1)
                    {
                        code = 72;
                    } else
                    if(wordCount > 0)
                    {
                        code = 40;
                    } else
                    {
                        code = 24;
                    }
                } else
                {
                    if(wordCount > 0)
                    {
                        code = 12;
                    } else
                    {
                        code = 9;
                    }
                }
                return code;
            }
        }

        return 0;
    }

    // Encodes the arguments as a sequence of markers, instructions and values
    static Parameter[] flatten(Parameter args[])
    {
        // The output starts with a Marker holding the argument count, or 0 for a null array, and
        // each argument then appends its own entries in argument order.
        List list = new LinkedList();
        if(args == null)
        {
            list.add(new Marker(0L));
        } else
        {
            int count = args.length;
            list.add(new Marker(count));
            for(int i = 0; i < count; i++)
            {
                Parameter param;
                int type;
                // Only arguments whose typeOf code is 5 are considered for encoding; every other
                // argument becomes its type marker followed by the argument itself.
                if((type = typeOf(param = args[i])) == 5)
                {
                    int unusedIndex = 0;
                    Parameter element = param;
                    List encoded;
                    int size;
                    // Besides the getTypeCode limits, a size that is not a multiple of 4 rules out
                    // encoding here; for example, a 12-byte struct can be encoded, while a 10-byte
                    // one is passed with its size.
                    if((size = param == null ? 0 : element.getSize()) <= 0 || size > 16 || size % 4 != 0)
                    {
                        encoded = null;
                    } else
                    {
                        if(element instanceof StructParameter)
                        {
                            if(size == 16 && isPlainArgs(((StructParameter)element).getMembers()))
                            {
                                // Values are read at byte offsets 0 and 8 only. The sequence is a
                                // leading Instruction(2), then an instruction and a value for each
                                // half, with handle 2 for plain members here and 4 for direct
                                // members in the next branch.
                                byte[] bytes = Parameter.toBytes(element);
                                Int32Value lowWord;
                                (lowWord = new Int32Value()).read(bytes, 0);
                                Int32Value highWord;
                                (highWord = new Int32Value()).read(bytes, 8);
                                List seq;
                                (seq = new LinkedList()).add(new Instruction(2));
                                seq.add(new Instruction(2));
                                seq.add(lowWord);
                                seq.add(new Instruction(2));
                                seq.add(highWord);
                                encoded = seq;
                            } else
                            if(size == 16 && isDirectArgs(((StructParameter)element).getMembers()))
                            {
                                byte[] bytes = Parameter.toBytes(element);
                                Int32Value lowWord;
                                (lowWord = new Int32Value()).read(bytes, 0);
                                Int32Value highWord;
                                (highWord = new Int32Value()).read(bytes, 8);
                                List seq;
                                (seq = new LinkedList()).add(new Instruction(2));
                                seq.add(new Instruction(4));
                                seq.add(lowWord);
                                seq.add(new Instruction(4));
                                seq.add(highWord);
                                encoded = seq;
                            } else
                            {
                                PackedEncoder enc;
                                // Unlike getTypeCode, this PackedEncoder is left unaligned, so a
                                // code-3 member followed by a code-1, 7 or 8 member can be merged;
                                // a failed encode leaves encoded null.
                                encoded = (enc = new PackedEncoder((StructParameter)element, 2, false)).encode() ? enc.getInstructions() : null;
                            }
                        } else
                        if(element instanceof Reference)
                        {
                            DirectEncoder dir;
                            // DirectEncoder is built with raw false, so its instruction list also
                            // carries the member values.
                            encoded = (dir = new DirectEncoder((Reference)element, 2, false)).encode() ? dir.getInstructions() : null;
                        } else
                        {
                            encoded = null;
                        }
                    }
                    List seq = encoded;
                    if(encoded != null)
                    {
                        // Marker 6 announces an encoded sequence; the encoder's instructions and
                        // values follow it directly in the output.
                        list.add(new Marker(6L));
                        list.addAll(seq);
                    } else
                    {
                        // When encoding is not possible, the argument goes out behind its type
                        // marker and a marker holding its byte size.
                        int elementSize = param.getSize();
                        list.add(new Marker(type));
                        list.add(new Marker(elementSize));
                        list.add(param);
                    }
                } else
                {
                    list.add(new Marker(type));
                    list.add(param);
                }
            }

        }
        // The list is copied into an array of exactly its size; a null or empty input yields a
        // single count marker.
        args = new Parameter[list.size()];
        list.toArray(args);
        return args;
    }

    /**
     * Resolves a class by name and turns ClassNotFoundException into the unchecked
     * NoClassDefFoundError, so the static block and the lazy class fields can call it without a
     * try.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Holds the state both encoders share: the member array to walk, the instruction list they
     * build, and the counts of full words and short slots. When raw is true, only instructions are
     * emitted, without the member values between them.
     */
    private static abstract class EncoderBase
    {

        protected EncoderBase(Parameter args[], int mode, boolean raw)
        {
            instructions = new LinkedList();
            wordCount = 0;
            shortCount = 0;
            this.args = args;
            this.mode = mode;
            this.raw = raw;
        }

        public final List getInstructions()
        {
            return instructions;
        }

        public final int getWordCount()
        {
            return wordCount;
        }

        public final int getShortCount()
        {
            return shortCount;
        }

        protected List instructions;
        protected int wordCount;
        protected int shortCount;
        /**
         * PackedEncoder's constructor may replace this with a copy in which arrays are expanded
         * into their elements.
         */
        protected Parameter args[];
        /**
         * Slot limit that PackedEncoder checks against words plus shorts; both subclasses pass 2.
         */
        protected int mode;
        protected boolean raw;
    }

    /**
     * Encodes a Reference's members into a header, a body instruction and the current member's
     * value, counting words and shorts as it scans; it returns false as soon as a member has no
     * usable kind.
     */
    private static final class DirectEncoder
        extends EncoderBase
    {

        public final boolean encode()
        {
            // Header and body are placed first and receive their handles later, while the members
            // are scanned.
            Instruction header = new Instruction(1);
            Instruction body = new Instruction(2);
            instructions.add(header);
            instructions.add(body);
            // The current member is emitted as the value unless raw; an array over 8 bytes in that
            // position later replaces it with its own elements.
            if(!raw)
            {
                instructions.add(argument);
            }
            for(int i = 0; i < args.length; i++)
            {
                Parameter arg;
                int kind;
                // Arrays are kind 5, codes -1, 0, 1, 2, 7 and 8 become kind 2, codes 3 and 4 keep
                // their code, and any other code aborts the encode.
                if((arg = args[i]) instanceof ArrayParameter)
                {
                    kind = 5;
                } else
                {
                    int type; 
					switch(type = lookupType(arg, ParameterEncoder3.typeCodes3))
                    {
                    case -1:
                    case 0:
                    case 1:
                    case 2:
                    case 7:
					case 8:
                        kind = 2;
                        break;

                    case 3:
                    case 4:
                        kind = type;
                        break;

                    default:
                        kind = -1;
                        break;
                    }
                }
                int code;
                if((code = kind) == -1)
                {
                    return false;
                }
                // Codes 3 and 4 set the body handle and count a short only while no word has been
                // counted; after a word they add nothing.
                if(code == 3 || code == 4)
                {
                    if(wordCount == 0)
                    {
                        body.setHandle(code);
                        shortCount++;
                    }
                } else
                if(code == 5)
                {
                    // Array members other than the current member are skipped and change no count.
                    if(args[i] == argument)
                    {
                        int elementType = ParameterTypes.lookupType(((ArrayParameter)args[i]).getElement(0), ParameterEncoder3.typeCodes3);
                        int size;
						// An array over 8 bytes sets the header handle to its length and, when
						// values are emitted, swaps the single value for its elements, each after
						// the first preceded by an element-type instruction. For example, a
						// 3-element array emits element 0, then type and element 1, then type and
						// element 2.
						if((size = args[i].getSize()) > 8)
                        {
							int elementCount = ((ArrayParameter)args[i]).getLength();
                            header.setHandle(elementCount);
                            if(!raw)
                            {
                                instructions.remove(argument);
                                instructions.add(((ArrayParameter)args[i]).getElement(0));
                            }
                            
							for(int j = 1; j < elementCount; j++)
                            {
                                instructions.add(new Instruction(elementType));
                                if(!raw)
                                {
                                    instructions.add(((ArrayParameter)args[i]).getElement(j));
                                }
                            }

                        }
                        Class elementClass = ((ArrayParameter)args[i]).getElementClass();
                        // Elements assignable to the bd class count as shorts: the first only
                        // while no word exists, a second whenever the array exceeds 8 bytes.
                        // NumericParameter elements count one or two words the same way, and any
                        // other element class fails.
                        if((ParameterEncoder3.bdClass == null ? (ParameterEncoder3.bdClass = ParameterEncoder3.loadClass("com.jniwrapper.bd")) : ParameterEncoder3.bdClass).isAssignableFrom(elementClass))
                        {
                            if(wordCount == 0)
                            {
                                body.setHandle(elementType);
                                shortCount++;
                            }
                            if(size > 8)
                            {
                                shortCount++;
                            }
                        } else
                        {
                            if(!(ParameterEncoder3.csClass == null ? (ParameterEncoder3.csClass = ParameterEncoder3.loadClass("com.jniwrapper.NumericParameter")) : ParameterEncoder3.csClass).isAssignableFrom(elementClass))
                            {
                                return false;
                            }
                            body.setHandle(elementType);
                            wordCount++;
                            if(size > 8)
                            {
                                wordCount++;
                            }
                        }
                    }
                } else
                {
                    // Kind 2 members set the body handle to their kind and count one word each, so
                    // a later code-3 or 4 member no longer counts a short.
                    body.setHandle(code);
                    wordCount++;
                }
            }

            return true;
        }

        private Parameter argument;

        /**
         * Members come from reference.getMembers and the value to emit from getCurrentMember; the
         * slot limit is fixed at 2.
         */
        public DirectEncoder(Reference reference, int mode, boolean raw)
        {
            super(reference.getMembers(), 2, raw);
            argument = reference.getCurrentMember();
        }
    }

    /**
     * Packs struct members, with arrays expanded into their elements, into 8-byte words and short
     * slots, collecting small values in pendingBytes until a word fills. encode fails when a value
     * cannot be placed, when more than 8 bytes are pending, or when words plus shorts exceed the
     * limit.
     */
    private static final class PackedEncoder
        extends EncoderBase
    {

        /**
         * Switches on aligned mode, in which a code-3 member cannot be merged with a following
         * code-1, 7 or 8 member.
         */
        public final void setAligned(boolean value)
        {
            aligned = true;
        }

        // Packs the structure members into at most mode slots
        public final boolean encode()
        {
            // Counters restart at zero; the header goes first, and its handle is set to the number
            // of emitted instructions once every member is placed.
            instrCount = 0;
            pendingBytes = 0;
            wordCount = shortCount = 0;
            Instruction header = new Instruction();
            instructions.add(header);
            for(argIndex = 0; argIndex < args.length; argIndex++)
            {
                int type;
                int ok;
                int length = args.length;
                switch(type = lookupType(args[argIndex], ParameterEncoder3.typeCodes3))
                {

                case -2: 
                {
                    while(argIndex + 1 < length && args[argIndex + 1] instanceof ByteRun)
                    {
                        argIndex++;
                    }
                    ArrayParameter run;
                    byte[] bytes;
                    // Each byte becomes an Instruction(7) and counts in instrCount. For example, 5
                    // bytes with 6 already pending make 11, which counts one word and leaves 3
                    // pending.
                    int byteCount = (bytes = Parameter.toBytes(run = ((ByteRun)args[argIndex]).getArray())).length;
                    for(int k = 0; k < byteCount; k++)
                    {
                        instructions.add(new Instruction(7));
                        if(!raw)
                        {
                            instructions.add(new ByteParameter(bytes[k]));
                        }
                        instrCount++;
                    }

                    if(byteCount + pendingBytes >= 8)
                    {
                        wordCount++;
                        pendingBytes = (byteCount + pendingBytes) - 8;
                    } else
                    {
                        pendingBytes += byteCount;
                    }
                    ok = 1;
                    break;
                }

                case 2:
                case -1:
                case 0:
                    // Codes 2, -1 and 0 take a whole word and fail while any bytes are pending,
                    // rather than closing the partial word.
                    if(pendingBytes != 0)
                    {
                        ok = 0;
                        break;
                    }
                    wordCount++;
                    instructions.add(new Instruction(2));
                    if(!raw)
                    {
                        instructions.add(args[argIndex]);
                    }
                    instrCount++;
                    ok = 1;
                    break;

                // Code 4 takes one short slot and also requires that no bytes are pending.
                case 4:
                    if(pendingBytes != 0)
                    {
                        ok = 0;
                        break;
                    }
                    instructions.add(new Instruction(type));
                    if(!raw)
                    {
                        instructions.add(args[argIndex]);
                    }
                    shortCount++;
                    instrCount++;
                    ok = 1;
                    break;

                case 3:
                    // A code-3 member with a successor is paired with it. Two code-3 members
                    // become one Int64Value from an 8-byte buffer, with the first written at
                    // offset 0 and the second at 4, and count one short; any pending bytes are
                    // first closed off as a word.
                    if(argIndex + 1 < length)
                    {
                        switch(lookupType(args[argIndex + 1], ParameterEncoder3.typeCodes3))
                        {
                        // A successor with any code other than 3, 1, 7 or 8 fails the encode.
                        default:
                            ok = 0;
                            break;

                        case 3:
                            if(pendingBytes != 0)
                            {
                                pendingBytes = 0;
                                wordCount++;
                            }
                            instructions.add(new Instruction(4));
                            if(!raw)
                            {
                                byte[] bytes = new byte[8];
                                args[argIndex].write(bytes, 0);
                                args[argIndex + 1].write(bytes, 4);
                                Int64Value int64;
                                (int64 = new Int64Value()).read(bytes, 0);
                                instructions.add(int64);
                            }
                            argIndex++;
                            shortCount++;
                            instrCount++;
                            ok = 1;
                            break;

                        case 1:
                        case 7:
						case 8:
                            // With a code-1, 7 or 8 successor, the pair is read as one Int32Value
                            // from the same buffer layout and counts one short, unless aligned
                            // mode forbids the pairing.
                            if(aligned)
                            {
                                ok = 0;
                                break;
                            }
                            if(pendingBytes != 0)
                            {
                                pendingBytes = 0;
                                wordCount++;
                            }
                            instructions.add(new Instruction(2));
                            if(!raw)
                            {
                                byte[] bytes = new byte[8];
                                args[argIndex].write(bytes, 0);
                                args[argIndex + 1].write(bytes, 4);
                                Int32Value int32;
                                (int32 = new Int32Value()).read(bytes, 0);
                                instructions.add(int32);
                            }
                            argIndex++;
                            shortCount++;
                            instrCount++;
                            ok = 1;
                            break;
                        }
                        // This break leaves the outer switch, so only a last code-3 member, which
                        // has no successor, reaches the code below.
                        break;
                    }
                    // A last code-3 member joins the pending bytes when 1 to 4 are pending; for
                    // example, 4 pending plus a member of size 4 make 8, which the check after the
                    // switch turns into a word. Otherwise pending bytes become a word and the
                    // member takes a short slot.
                    if(pendingBytes > 0 && pendingBytes <= 4)
                    {
                        pendingBytes += args[argIndex].getSize();
                        instructions.add(new Instruction(1));
                        if(!raw)
                        {
                            instructions.add(args[argIndex]);
                        }
                    } else
                    {
                        wordCount += pendingBytes <= 0 ? 0 : 1;
                        pendingBytes = 0;
                        instructions.add(new Instruction(type));
                        if(!raw)
                        {
                            instructions.add(args[argIndex]);
                        }
                        shortCount++;
                    }
                    instrCount++;
                    ok = 1;
                    break;

                case 1:
                case 7:
				case 8:
                    // At a word start, a code-1, 7 or 8 member followed by a code-3 member is
                    // merged with it into one Int32Value counted as a short; in every other case
                    // its size is added to the pending bytes.
                    if(pendingBytes == 0 && argIndex + 1 < length && pendingBytes < 8)
                    {
                        int nextType;
                        if((nextType = lookupType(args[argIndex + 1], ParameterEncoder3.typeCodes3)) == 3)
                        {
                            instructions.add(new Instruction(2));
                            if(!raw)
                            {
                                byte[] bytes = new byte[8];
                                args[argIndex].write(bytes, 0);
                                args[argIndex + 1].write(bytes, 4);
                                Int32Value int32;
                                (int32 = new Int32Value()).read(bytes, 0);
                                instructions.add(int32);
                            }
                            argIndex++;
                            shortCount++;
                            instrCount++;
                            ok = 1;
                            break;
                        }
                    }
                    pendingBytes += args[argIndex].getSize();
                    instructions.add(new Instruction(type));
                    if(!raw)
                    {
                        instructions.add(args[argIndex]);
                    }
                    instrCount++;
                    ok = 1;
                    break;

                default:;
                // Any code not handled above fails the encode.
                ok = 0;
                break;
                }
                // After each member, more than 8 pending bytes fails and exactly 8 closes a word;
                // words plus shorts above the limit then fails, for example one word and two
                // shorts against a limit of 2.
                if(ok == 0 || pendingBytes > 8)
                {
                    return false;
                }
                if(pendingBytes == 8)
                {
                    wordCount++;
                    pendingBytes = 0;
                }
                if(wordCount + shortCount > mode)
                {
                    return false;
                }
            }

            // Leftover pending bytes count as one last word; this step comes after the per-member
            // limit checks.
            header.setHandle(instrCount);
            if(pendingBytes > 0)
            {
                wordCount++;
                pendingBytes = 0;
            }
            return true;
        }

        /**
         * Number of instructions emitted after the header, stored in the header's handle.
         */
        private int instrCount;
        /**
         * Bytes of small values waiting to fill the current 8-byte word; after each member's
         * checks it lies between 0 and 7.
         */
        private int pendingBytes;
        /**
         * Kept as a field so the byte-run and pairing cases can advance it past the members they
         * consume.
         */
        private int argIndex;
		private boolean aligned;

        /**
         * Array members are replaced by their elements in order, so encode sees a flat list; for
         * example, an int, a 3-element array and an int become 5 entries. Without arrays, the
         * member array is used as returned.
         */
        public PackedEncoder(StructParameter structure, int mode, boolean raw)
        {
            super(structure.getMembers(), 2, raw);
			aligned = false;
            int count = 0;
            boolean hasArray = false;
            for(int i = 0; i < args.length; i++)
            {
                if(args[i] instanceof ArrayParameter)
                {
                    hasArray = true;
                    count += ((ArrayParameter)args[i]).getLength();
                } else
                {
                    count++;
                }
            }

            if(hasArray)
            {
                Parameter expanded[] = new Parameter[count];
                int out = 0;
                for(int in = 0; in < args.length; in++)
                {
                    if(args[in] instanceof ArrayParameter)
                    {
                        ArrayParameter arr = (ArrayParameter)args[in];
                        for(int k = 0; k < arr.getLength(); k++)
                        {
                            expanded[out++] = arr.getElement(k);
                        }

                    } else
                    {
                        expanded[out++] = args[in];
                    }
                }

                args = expanded;
            }
        }
    }


}
