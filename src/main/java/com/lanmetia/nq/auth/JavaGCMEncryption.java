/*
 * Performs AES-GCM encryption and decryption by reaching javax.crypto only through reflection. The
 * constructor resolves the JCE classes, constructors and Cipher methods once and fails with
 * NqException if any is missing; every later call reuses those handles. encryptMessage and
 * decryptMessage each borrow a Cipher from their own pool, re-initialise it with a new
 * SecretKeySpec and a GCMParameterSpec with a 128-bit tag, feed the AAD and then the data, and
 * hand the cipher back in a finally block. Every reflective call goes through
 * invokeReflectionMethod, which turns reflection failures into NqException.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.Blob;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.ObjectPool;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The JavaGCMEncryption class performs AES-GCM through the Java Cryptographic Extensions (JCE),
 * accessed by reflection.
 */

@Corporate
@Standalone
@Iot
@Lite
public class JavaGCMEncryption implements IEncryption {

    /**
     * Reflection handles set once by the constructor and only read afterwards; the ciphers in both
     * pools share them.
     */
    private Class cipherClass = null;
    private Class keyClass = null;
    private Class keySpecClass = null;
    private Class gcmParameterSpecClass = null;

    private Constructor keySpecConstructor = null;
    private Constructor gcmParameterSpecConstructor = null;

    private Method initMethod = null;
    private Method updateAad = null;
    private Method getOutputSizeMethod = null;
    private Method encryptionDoFinalMethod = null;
    private Method updateMethod = null;
    private Method decryptionDoFinalMethod = null;
    private Method cipherGetInstanceMethod = null;
    
    /**
     * Separate pools for the two directions; each pool's createObject calls Cipher.getInstance
     * with the algorithm name given to the constructor.
     */
    private ObjectPool<Object> encryptionCiphersPool;
    private ObjectPool<Object> decryptionCiphersPool;
    private static final String CRYPTYO_CIPHER = "javax.crypto.Cipher";
    private static final String SECURITY_KEY = "java.security.Key";
    private static final String SECURITY_ALGORITHM_SPEC = "java.security.spec.AlgorithmParameterSpec";
    private static final String CRYPTO_SECRECT_KEY_SPEC = "javax.crypto.spec.SecretKeySpec";
    private static final String CRYPTO_GCM_PARAMETER_SPEC = "javax.crypto.spec.GCMParameterSpec";
    
    /**
     * Size argument passed to both pools.
     */
    private static final int CIPHERS_AMOUNT = 2;

    protected JavaGCMEncryption(final String algorithmName) throws NqException {
        // This constructor initializes member variables, which are reflection related
        // classes, methods and objects that allow working with the Java Encryption API.
        // If any of these reflection related objects is not found in the running JDK,
        // construction fails because the Java Encryption API cannot be used.

        cipherClass = Utility.isClassForName(CRYPTYO_CIPHER);
        if (null == cipherClass) {
            throw new NqException(CRYPTYO_CIPHER + " not found", -22);
        }

        keyClass = Utility.isClassForName(SECURITY_KEY);
        if (null == keyClass) {
            throw new NqException(SECURITY_KEY + " not found", -22);
        }
        
        Class algorithmParameterSpecClass = Utility.isClassForName(SECURITY_ALGORITHM_SPEC);
        if (null == algorithmParameterSpecClass) {
            throw new NqException(SECURITY_ALGORITHM_SPEC + " not found", -22);
        }
        
        keySpecClass = Utility.isClassForName(CRYPTO_SECRECT_KEY_SPEC);        
        if (null == keySpecClass) {
            throw new NqException(CRYPTO_SECRECT_KEY_SPEC + " not found", -22);
        }
        
        gcmParameterSpecClass = Utility.isClassForName(CRYPTO_GCM_PARAMETER_SPEC);        
        if (null == gcmParameterSpecClass) {
            throw new NqException(CRYPTO_GCM_PARAMETER_SPEC + " not found", -22);
        }
        
        // These two constructors build a fresh SecretKeySpec and GCMParameterSpec for every
        // message; a missing constructor is reported with the reflection exception attached as
        // cause.
        try {
            keySpecConstructor = keySpecClass.getConstructor(byte[].class, String.class);
            gcmParameterSpecConstructor = gcmParameterSpecClass.getConstructor(int.class, byte[].class);
        } catch (final NoSuchMethodException ex) {
            throw (NqException) Utility.throwableInitCauseException(
                    new NqException("constructor not found: " + ex.getMessage(), -23), ex);
        } catch (final SecurityException ex) {
            throw (NqException) Utility.throwableInitCauseException(new NqException(ex.getMessage(),
                    -23), ex);
        }
    
        // getMethod matches declared parameter types exactly, so init is looked up with Key and
        // AlgorithmParameterSpec rather than the concrete spec classes passed at call time.
        Class[] initParametersTypes = { int.class, keyClass, algorithmParameterSpecClass };
        initMethod = getMethodObject(cipherClass, "init", initParametersTypes);

        Class[] updateAadParametersTypes = { byte[].class, int.class, int.class };
        updateAad = getMethodObject(cipherClass, "updateAAD", updateAadParametersTypes);

        Class[] getOutputSizeParametersTypes = { int.class };
        getOutputSizeMethod = getMethodObject(cipherClass, "getOutputSize", getOutputSizeParametersTypes);
        
        // Two doFinal overloads are kept: this five-argument one writes into a caller-supplied
        // array for encryption, while the one-argument one below returns a new array for
        // decryption.
        Class[] encryptionDoFinalParametersTypes = { byte[].class, int.class, int.class, byte[].class, int.class };
        encryptionDoFinalMethod = getMethodObject(cipherClass, "doFinal", encryptionDoFinalParametersTypes);
        
        Class[] updateParametersTypes = { byte[].class, int.class, int.class };
        updateMethod = getMethodObject(cipherClass, "update", updateParametersTypes);
        
        Class[] decryptionDoFinalParametersTypes = { byte[].class };
        decryptionDoFinalMethod = getMethodObject(cipherClass, "doFinal", decryptionDoFinalParametersTypes);
        
        Class[] cipherGetInstanceParametersTypes = { String.class};
        cipherGetInstanceMethod = getMethodObject(cipherClass, "getInstance", cipherGetInstanceParametersTypes);

        // Captured in a final local so the anonymous pool classes can use it in createObject.
        final String finalencryptAlgortimName = algorithmName;
        encryptionCiphersPool = new ObjectPool<Object>(CIPHERS_AMOUNT) {
            @Override
            protected Object createObject() {
                return JavaGCMEncryption.this.createCipherObject(finalencryptAlgortimName);
            }
        };
        
        final String finalDecryptAlgortimName = algorithmName;
        decryptionCiphersPool = new ObjectPool<Object>(CIPHERS_AMOUNT) {
            @Override
            protected Object createObject() {
                return JavaGCMEncryption.this.createCipherObject(finalDecryptAlgortimName);
            }
        };    
    }
    
    /**
     * Calls the static Cipher.getInstance with a null target; on failure it logs the error and
     * returns null instead of throwing.
     */
    private Object createCipherObject(final String algorithmName) {
        Object tempCipher = null;
        try {
            tempCipher = invokeReflectionMethod(cipherGetInstanceMethod, null, new String[] { algorithmName });
        } catch (NqException ex) {
            TraceLog.get().error("Cipher.getInstance() failed with" + algorithmName + ": " + ex.getMessage(), -23);
            return null;
        }
        return tempCipher;        
    }

    /**
     * Returns cipher text followed by the 16-byte tag and also copies that tag into signature. Any
     * failure, including one from the pool, is rethrown as NqException.
     */
    @Override
    public byte[] encryptMessage(byte[] message, int messageOffset, int messageLength, byte[] key, byte[] iv, byte[] aad, Blob signature) throws NqException {
        Object encryptionCipher = null;
        try {
            encryptionCipher = encryptionCiphersPool.borrowObject();
            Object keySpec = keySpecConstructor.newInstance(key, "AES");        
            byte[] ivNew = iv;
            // IVs longer than 12 bytes are cut to their first 12; shorter ones are passed as
            // given.
            if (iv.length > 12) {
                ivNew = new byte[12];
                System.arraycopy(iv, 0, ivNew, 0, 12);
            }
            // 128 is the tag length in bits, which gives the 16-byte tag copied out below.
            Object gcmParameterSpec = gcmParameterSpecConstructor.newInstance(128, ivNew);
            // 1 is Cipher.ENCRYPT_MODE; calling init with the new key and IV resets whatever state
            // the pooled cipher kept from its previous use.
            Object[] initParametersValues = { 1, keySpec, gcmParameterSpec };
            invokeReflectionMethod(initMethod, encryptionCipher, initParametersValues);

            // aad must be non-null, and GCM requires it before any message data; an empty array
            // adds no AAD.
            Object[] updateAadParametersValues = { aad, 0, aad.length };
            invokeReflectionMethod(updateAad, encryptionCipher, updateAadParametersValues);
            
            // For AES-GCM with a 16-byte tag this is messageLength plus 16, e.g. a 100-byte
            // message gives a 116-byte array whose bytes 100 to 115 hold the tag.
            int outputSizeWithFinal = (Integer)invokeReflectionMethod(getOutputSizeMethod, encryptionCipher, new Object[] { messageLength });
            
            byte[] encrypted = new byte[outputSizeWithFinal];

            Object[] doFinalParametersValues = { message, messageOffset, messageLength, encrypted, 0 };
            invokeReflectionMethod(encryptionDoFinalMethod, encryptionCipher, doFinalParametersValues);
            
            // the 16-byte authentication tag follows the cipher text
            System.arraycopy(encrypted, messageLength, signature.data, 0, 16);
            // signature.data must already hold at least 16 bytes or the copy above throws.
            signature.len = 16;
            
            return encrypted;    
        } catch (Exception ex) {
            // Catching Exception also rewraps the NqException from invokeReflectionMethod, so only
            // its text is carried over.
            throw new NqException("Cannot encrypt message; " + ex);
        } finally { if (null != encryptionCipher) encryptionCiphersPool.returnObject(encryptionCipher);}
    }

    /**
     * The tag arrives separately in signature and is fed to the final doFinal, so the provider
     * sees cipher text followed by tag and checks it against the AAD; a mismatch throws from
     * doFinal, is rethrown as NqException, and no plaintext is returned.
     */
    @Override
    public byte[] decryptMessage(byte[] message, int messageOffset, int messageLength, byte[] key, byte[] iv, byte[] aad, byte[] signature) throws NqException {
        Object decryptionCipher = null;
        try {
            decryptionCipher = decryptionCiphersPool.borrowObject();
            Object keySpec = keySpecConstructor.newInstance(key, "AES");        
            // Always takes exactly the first 12 bytes, so iv must hold at least 12 bytes or the
            // copy throws and is reported as NqException.
            byte[] ivNew = new byte[12];
            System.arraycopy(iv, 0, ivNew, 0, 12);
            Object ivSpec = gcmParameterSpecConstructor.newInstance(128, ivNew);
            // 2 is Cipher.DECRYPT_MODE; init resets the pooled cipher for this key and IV.
            Object[] initParametersValues = { 2, keySpec, ivSpec };
            invokeReflectionMethod(initMethod, decryptionCipher, initParametersValues);
            
            Object[] updateAadParametersValues = { aad, 0, aad.length };
            invokeReflectionMethod(updateAad, decryptionCipher, updateAadParametersValues);
            
            Object[] updateParametersValues = { message, messageOffset, messageLength };
            invokeReflectionMethod(updateMethod, decryptionCipher, updateParametersValues);
            
            return (byte[])invokeReflectionMethod(decryptionDoFinalMethod, decryptionCipher, new Object[] {signature});
        } catch (Exception ex) {
            throw new NqException("Cannot decrypt message; " + ex);
        } finally { if (null != decryptionCipher) decryptionCiphersPool.returnObject(decryptionCipher);}
    }
    
    /**
     * Resolves a public method by name and exact parameter types; a missing method is wrapped in
     * NqException with the original exception as cause.
     */
    private Method getMethodObject(final Class methodClass, final String methodName, final Class[] parametersTypes) throws NqException {
        Method currentMethod = null;
        
        try {
            currentMethod = methodClass.getMethod(methodName, parametersTypes);
        } catch (final NoSuchMethodException ex) {
            throw (NqException) Utility.throwableInitCauseException(
                    new NqException(methodName + " not found: " + ex.getMessage(), -20), ex);
        } catch (final SecurityException ex) {
            throw (NqException) Utility.throwableInitCauseException(new NqException(ex.getMessage(),
                    -23), ex);
        }
        if (null == currentMethod) {
            throw new NqException("getMethod() failed", -23);
        }

        return currentMethod;
    }

    /**
     * classObject is null for static methods such as getInstance. InvocationTargetException wraps
     * whatever the invoked cipher method threw itself, such as a tag mismatch in doFinal.
     */
    private Object invokeReflectionMethod(final Method currentMethod, final Object classObject,
            final Object[] parametersValues) throws NqException {
        Object result = null;
        final String methodName = currentMethod.getName();
        try {
            result = currentMethod.invoke(classObject, parametersValues);
        } catch (final IllegalAccessException ex) {
            throw (NqException) Utility.throwableInitCauseException(
                    new NqException("Invoking " + methodName + " failed, illegal access: "
                            + ex.getMessage(), -23), ex);
        } catch (final IllegalArgumentException ex) {
            throw (NqException) Utility.throwableInitCauseException(
                    new NqException("Invoking " + methodName + " failed, illegal argument: "
                            + ex.getMessage(), -20), ex);
        } catch (final InvocationTargetException ex) {
            throw (NqException) Utility.throwableInitCauseException(
                    new NqException("Invoking " + methodName + " failed, bad invocation target: "
                            + ex.getMessage(), -20), ex);
        }

        return result;
    }
    
    /**
     * True only when GCMParameterSpec can be loaded and the named Krb5LoginModule class cannot.
     */
    protected static boolean isJavaDefaultEncryptionSupported() {
        return Utility.isClassSupport(CRYPTO_GCM_PARAMETER_SPEC) && (!Utility.isClassSupport("com.ibm.security.auth.module.Krb5LoginModule"));
    }    
 }
