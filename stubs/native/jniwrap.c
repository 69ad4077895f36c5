/*
 * Stand-in for the native JNIWrapper library (libjniwrap.so / libjniwrap64.so), whose binary
 * cannot be had. It implements the 29 native methods of com.jniwrapper.Function, Library,
 * MemoryManager and PlatformContext: dlopen/dlsym/dlclose, malloc-based memory seen through
 * direct ByteBuffers, the C type sizes of this machine, float conversions, strlen/wcslen, and
 * invokeCFunc, which decodes the argument bytes NativeInvoker builds and calls through libffi.
 *
 * Argument bytes: the return slot first, then one slot per flattened item (the slot sizes come
 * in the sizes array): the argument count, then per argument its type code, for code 5 the
 * structure size, for code 6 the item count and (code, value) pairs, then the value.
 * Type codes: 0 pointer-sized word, 1 integer of up to 4 bytes or of platform size, 2 8-byte
 * integer, 3 float, 4 double, 5 structure or union by value, 6 small structure split into its
 * parts (x86_64 register classes: 2 a whole integer eightbyte, 4 a whole SSE eightbyte, 3 a
 * float alone in an SSE eightbyte, 1/7/8 integer pieces packed into an eightbyte).
 * Call flags: 2 an aggregate return (with 8 set, bits 16/32/64/128 give the x86_64 classes of
 * its eightbytes), else 1 a floating point return (0x40 a double).
 * invokeCFunc returns errno as it stands right after the call.
 */
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <ffi.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

static void throwLibraryException(JNIEnv *env, const char *message)
{
    jclass cls = (*env)->FindClass(env, "com/jniwrapper/LibraryException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

/* ---- Library ---- */

JNIEXPORT jlong JNICALL Java_com_jniwrapper_Library_loadLibrary(JNIEnv *env, jclass cls, jbyteArray name)
{
    jsize len = (*env)->GetArrayLength(env, name);
    char *path = calloc(1, (size_t)len + 1);
    (*env)->GetByteArrayRegion(env, name, 0, len, (jbyte *)path);
    void *handle = dlopen(path, RTLD_NOW | RTLD_GLOBAL);
    if (handle == NULL) {
        const char *error = dlerror();
        throwLibraryException(env, error != NULL ? error : path);
    }
    free(path);
    return (jlong)(intptr_t)handle;
}

JNIEXPORT void JNICALL Java_com_jniwrapper_Library_freeLibrary(JNIEnv *env, jclass cls, jlong handle)
{
    if (handle != 0)
        dlclose((void *)(intptr_t)handle);
}

JNIEXPORT jlong JNICALL Java_com_jniwrapper_Library_getVariableHandle(JNIEnv *env, jclass cls, jlong handle, jstring name)
{
    const char *symbol = (*env)->GetStringUTFChars(env, name, NULL);
    void *address = dlsym((void *)(intptr_t)handle, symbol);
    if (address == NULL) {
        const char *error = dlerror();
        throwLibraryException(env, error != NULL ? error : symbol);
    }
    (*env)->ReleaseStringUTFChars(env, name, symbol);
    return (jlong)(intptr_t)address;
}

/* ---- Function ---- */

JNIEXPORT jlong JNICALL Java_com_jniwrapper_Function_loadFunc(JNIEnv *env, jclass cls, jlong handle, jstring name)
{
    return Java_com_jniwrapper_Library_getVariableHandle(env, cls, handle, name);
}

JNIEXPORT void JNICALL Java_com_jniwrapper_Function_unloadFunc(JNIEnv *env, jclass cls, jlong libHandle, jlong handle)
{
    /* a function address needs no release */
}

/* Structure types built for one call; element lists live in the same block. */
typedef struct {
    ffi_type type;
    ffi_type *elements[5];
    unsigned char data[32];
} composite;

static int readInt(const unsigned char *bytes, size_t offset)
{
    int32_t value;
    memcpy(&value, bytes + offset, sizeof value);
    return value;
}

static ffi_type *integerType(int size)
{
    return size > 4 ? &ffi_type_sint64 : &ffi_type_sint32;
}

/* A structure of the given size seen as pointer-sized integer words. */
static ffi_type *wordStructure(composite *c, int size)
{
    int words = (int)((size + sizeof(void *) - 1) / sizeof(void *));
    ffi_type **elements = words < 5 ? c->elements : calloc((size_t)words + 1, sizeof(ffi_type *));
    for (int i = 0; i < words; i++)
        elements[i] = sizeof(void *) == 8 ? &ffi_type_uint64 : &ffi_type_uint32;
    elements[words] = NULL;
    c->type.size = 0;
    c->type.alignment = 0;
    c->type.type = FFI_TYPE_STRUCT;
    c->type.elements = elements;
    return &c->type;
}

static void freeComposite(composite *c)
{
    if (c->type.elements != NULL && c->type.elements != c->elements)
        free(c->type.elements);
}

/* Closes the integer eightbyte being packed, if any. */
static void flushPieces(composite *c, int *count, int *pending)
{
    if (*pending > 0) {
        c->elements[(*count)++] = &ffi_type_uint64;
        *pending = 0;
    }
}

/* Code 6: reassembles the eightbytes of a small structure from its (code, value) items. */
static ffi_type *layoutStructure(composite *c, const unsigned char *bytes, const jint *sizes,
                                 jsize itemCount, jsize *index, size_t *offset)
{
    int items = readInt(bytes, *offset);
    *offset += sizes[(*index)++];
    int count = 0, pending = 0;
    memset(c->data, 0, sizeof c->data);
    for (int i = 0; i < items && *index + 1 < itemCount && count < 4; i++) {
        int code = readInt(bytes, *offset);
        *offset += sizes[(*index)++];
        const unsigned char *value = bytes + *offset;
        *offset += sizes[(*index)++];
        if (code == 1 || code == 7 || code == 8) {
            int width = code == 7 ? 1 : code == 8 ? 2 : 4 - pending % 4;
            memcpy(c->data + count * 8 + pending, value, (size_t)width);
            pending += width;
            if (pending >= 8)
                flushPieces(c, &count, &pending);
        } else {
            flushPieces(c, &count, &pending);
            memcpy(c->data + count * 8, value, code == 3 ? 4 : 8);
            c->elements[count++] = (code == 3 || code == 4) ? &ffi_type_double : &ffi_type_uint64;
        }
    }
    flushPieces(c, &count, &pending);
    c->elements[count] = NULL;
    c->type.size = 0;
    c->type.alignment = 0;
    c->type.type = FFI_TYPE_STRUCT;
    c->type.elements = c->elements;
    return &c->type;
}

/* The return type from the call flags and the size of the return slot. */
static ffi_type *returnType(composite *c, int flags, int size)
{
    if (size == 0)
        return &ffi_type_void;
    if (flags & 2) {
        if ((flags & 8) && (flags & 0xF0)) {
            int count = 0;
            ffi_type *first = (flags & 0x40) || (flags & 0x10) ? &ffi_type_double : &ffi_type_uint64;
            ffi_type *second = (flags & 0x40) || (flags & 0x20) ? &ffi_type_double : &ffi_type_uint64;
            c->elements[count++] = first;
            c->elements[count++] = second;
            c->elements[count] = NULL;
            c->type.size = 0;
            c->type.alignment = 0;
            c->type.type = FFI_TYPE_STRUCT;
            c->type.elements = c->elements;
            return &c->type;
        }
        if ((flags & 8) && (flags & 1)) {
            c->elements[0] = size <= 4 ? &ffi_type_float : &ffi_type_double;
            c->elements[1] = NULL;
            c->type.size = 0;
            c->type.alignment = 0;
            c->type.type = FFI_TYPE_STRUCT;
            c->type.elements = c->elements;
            return &c->type;
        }
        return wordStructure(c, size);
    }
    if (flags & 1)
        return (flags & 0x40) ? &ffi_type_double : &ffi_type_float;
    return integerType(size);
}

JNIEXPORT jint JNICALL Java_com_jniwrapper_Function_invokeCFunc(JNIEnv *env, jclass cls, jlong libHandle,
        jlong function, jbyte convention, jbyteArray args, jint length, jint returnSize, jintArray sizes,
        jint callFlags)
{
    jsize itemCount = (*env)->GetArrayLength(env, sizes);
    jint *itemSizes = (*env)->GetIntArrayElements(env, sizes, NULL);
    unsigned char *bytes = calloc(1, (size_t)length + 16);
    (*env)->GetByteArrayRegion(env, args, 0, length, (jbyte *)bytes);

    size_t offset = (size_t)returnSize;
    jsize index = 0;
    int argumentCount = itemCount > 0 ? readInt(bytes, offset) : 0;
    if (itemCount > 0)
        offset += itemSizes[index++];

    ffi_type **types = calloc((size_t)argumentCount + 1, sizeof(ffi_type *));
    void **values = calloc((size_t)argumentCount + 1, sizeof(void *));
    composite *composites = calloc((size_t)argumentCount + 1, sizeof(composite));
    int n = 0;
    for (; n < argumentCount && index < itemCount; n++) {
        int code = readInt(bytes, offset);
        offset += itemSizes[index++];
        if (code == 6) {
            types[n] = layoutStructure(&composites[n], bytes, itemSizes, itemCount, &index, &offset);
            values[n] = composites[n].data;
            continue;
        }
        int size = itemSizes[index];
        if (code == 5) {
            size = readInt(bytes, offset);
            offset += itemSizes[index++];
            types[n] = wordStructure(&composites[n], size);
        } else if (code == 3) {
            types[n] = &ffi_type_float;
        } else if (code == 4) {
            types[n] = &ffi_type_double;
        } else {
            types[n] = integerType(itemSizes[index]);
        }
        values[n] = bytes + offset;
        offset += itemSizes[index++];
    }

    composite returned;
    memset(&returned, 0, sizeof returned);
    ffi_type *rtype = returnType(&returned, callFlags, returnSize);
    ffi_cif cif;
    int error = 0;
    if (ffi_prep_cif(&cif, FFI_DEFAULT_ABI, (unsigned int)n, rtype, types) == FFI_OK) {
        size_t resultSize = rtype->size > sizeof(ffi_arg) ? rtype->size : sizeof(ffi_arg);
        void *result = calloc(1, resultSize + (size_t)returnSize);
        errno = 0;
        ffi_call(&cif, FFI_FN((intptr_t)function), result, values);
        error = errno;
        if (returnSize > 0)
            memcpy(bytes, result, (size_t)returnSize);
        free(result);
        (*env)->SetByteArrayRegion(env, args, 0, returnSize, (jbyte *)bytes);
    } else {
        throwLibraryException(env, "Unsupported function signature");
    }

    for (int i = 0; i < n; i++)
        freeComposite(&composites[i]);
    freeComposite(&returned);
    free(composites);
    free(values);
    free(types);
    free(bytes);
    (*env)->ReleaseIntArrayElements(env, sizes, itemSizes, JNI_ABORT);
    return error;
}

/* ---- MemoryManager ---- */

JNIEXPORT jobject JNICALL Java_com_jniwrapper_MemoryManager_createBuffer(JNIEnv *env, jclass cls, jlong address, jint length)
{
    return (*env)->NewDirectByteBuffer(env, (void *)(intptr_t)address, length);
}

JNIEXPORT jlong JNICALL Java_com_jniwrapper_MemoryManager_alloc(JNIEnv *env, jclass cls, jint size)
{
    return (jlong)(intptr_t)calloc(1, size > 0 ? (size_t)size : 1);
}

JNIEXPORT void JNICALL Java_com_jniwrapper_MemoryManager_free(JNIEnv *env, jclass cls, jlong address)
{
    free((void *)(intptr_t)address);
}

JNIEXPORT jlong JNICALL Java_com_jniwrapper_MemoryManager_realloc(JNIEnv *env, jclass cls, jlong address, jint size)
{
    return (jlong)(intptr_t)realloc((void *)(intptr_t)address, size > 0 ? (size_t)size : 1);
}

/* ---- PlatformContext ---- */

#define SIZE_QUERY(method, type) \
    JNIEXPORT jint JNICALL Java_com_jniwrapper_PlatformContext_##method(JNIEnv *env, jclass cls) \
    { return (jint)sizeof(type); }

SIZE_QUERY(doGetWideCharLength, wchar_t)
SIZE_QUERY(doGetBoolLength, _Bool)
SIZE_QUERY(doGetPointerLength, void *)
SIZE_QUERY(doGetShortLength, short)
SIZE_QUERY(doGetIntLength, int)
SIZE_QUERY(doGetLongLength, long)
SIZE_QUERY(doGetFloatLength, float)
SIZE_QUERY(doGetDoubleLength, double)
SIZE_QUERY(doGetLongDoubleLength, long double)

JNIEXPORT jboolean JNICALL Java_com_jniwrapper_PlatformContext_doIsLittleEndian(JNIEnv *env, jclass cls)
{
    const uint16_t probe = 1;
    return *(const unsigned char *)&probe == 1;
}

/* Every argument takes a slot of one pointer. */
JNIEXPORT jshort JNICALL Java_com_jniwrapper_PlatformContext_doGetParameterAlignment(JNIEnv *env, jclass cls)
{
    return (jshort)sizeof(void *);
}

JNIEXPORT jshort JNICALL Java_com_jniwrapper_PlatformContext_doGetDefaultStructureAlignment(JNIEnv *env, jclass cls)
{
    return (jshort)sizeof(void *);
}

/* 1: the C convention of the platform (0 means "the default" to Function). */
JNIEXPORT jbyte JNICALL Java_com_jniwrapper_PlatformContext_doGetDefaultCallingConvention(JNIEnv *env, jclass cls)
{
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_jniwrapper_PlatformContext_convertDoubleToCFloat(JNIEnv *env, jclass cls, jdouble value)
{
    float f = (float)value;
    jbyteArray result = (*env)->NewByteArray(env, sizeof f);
    (*env)->SetByteArrayRegion(env, result, 0, sizeof f, (jbyte *)&f);
    return result;
}

JNIEXPORT jdouble JNICALL Java_com_jniwrapper_PlatformContext_convertCFloatToDouble(JNIEnv *env, jclass cls, jbyteArray bytes)
{
    float f = 0;
    (*env)->GetByteArrayRegion(env, bytes, 0, sizeof f, (jbyte *)&f);
    return f;
}

JNIEXPORT jbyteArray JNICALL Java_com_jniwrapper_PlatformContext_convertDoubleToCDouble(JNIEnv *env, jclass cls, jdouble value)
{
    double d = value;
    jbyteArray result = (*env)->NewByteArray(env, sizeof d);
    (*env)->SetByteArrayRegion(env, result, 0, sizeof d, (jbyte *)&d);
    return result;
}

JNIEXPORT jdouble JNICALL Java_com_jniwrapper_PlatformContext_convertCDoubleToDouble(JNIEnv *env, jclass cls, jbyteArray bytes)
{
    double d = 0;
    (*env)->GetByteArrayRegion(env, bytes, 0, sizeof d, (jbyte *)&d);
    return d;
}

JNIEXPORT jint JNICALL Java_com_jniwrapper_PlatformContext_strlen(JNIEnv *env, jclass cls, jlong address)
{
    return (jint)strlen((const char *)(intptr_t)address);
}

JNIEXPORT jint JNICALL Java_com_jniwrapper_PlatformContext_wcslen(JNIEnv *env, jclass cls, jlong address)
{
    return (jint)wcslen((const wchar_t *)(intptr_t)address);
}
