/*
 * Builds Kafka client settings from task preferences and drives the Kafka producer through
 * reflection, loading its classes at run time through ReflectionHelper. loadConfig must run first,
 * because it stores the client settings under kafka_connection_config in the preferences and the
 * constructor requires that entry. testConnection asks a broker for topic partitions, sendData
 * sends one record and waits for its acknowledgement, and close releases the producer. Failures in
 * testConnection and sendData are logged with up to four nested causes and then rethrown.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public class BraneVikKafkaProducer {
    /**
     * Held as Object because the KafkaProducer class is only available at run time.
     */
    Object producer = null;
    Properties config = null;
    TaskTools task_tools = null;

    public BraneVikKafkaProducer(Properties config, TaskTools task_tools_) throws Exception {
        this.config = config;
        this.task_tools = task_tools_;
        if (config.containsKey("kafka_connection_config") == false) {
            throw new Exception("Error: Missing required configuration: Kafka connection settings are not defined.");
        }
        Properties conenction_config = (Properties) config.get("kafka_connection_config");
        Class clazz = ReflectionHelper.getClass("org.apache.kafka.clients.producer.KafkaProducer");
        // The nested Properties from loadConfig goes unchanged to KafkaProducer's Properties
        // constructor.
        producer = clazz.getConstructor(Properties.class).newInstance(conenction_config);
    }
    public void testConnection() throws Exception {
        try {
            // Asking for the partitions of the topic makes the producer contact a broker; how long
            // it waits is set by max.block.ms. KafkaTask puts the topic name with its variables
            // filled in into the connection settings; the task's own setting is the fallback.
            String topic = ((Properties) config.get("kafka_connection_config")).getProperty("kafka_topic_name", config.getProperty("kafka_topic_name", ""));
            ReflectionHelper.invoke(producer, "partitionsFor",  new Class[]{String.class}, new Object[]{topic});
            task_tools.msg("KafkaTask: Connected successfully.");
        } catch (Exception e) {
            task_tools.msg("KafkaTask: Connection failed: " + e);
            if (e.getCause() != null) {
                try {
                    // Walks at most four causes; a cause that is not an Exception fails the cast,
                    // and the inner catch logs that failure instead.
                    Exception eee = (Exception) e.getCause();
                    for (int x = 0; x < 4; x++) {
                        task_tools.msg(eee);
                        if (eee.getCause() == null)
                            break;
                        eee = (Exception) eee.getCause();
                    }
                } catch (Exception ee) {
                    task_tools.msg(ee);
                }
            }
            // The original exception is rethrown after logging, so callers still see the failure.
            throw e;
        }
    }

    public void sendData(String name, String key, byte[] value) throws Exception {
        try {
            Class recordClass = ReflectionHelper.getClass("org.apache.kafka.clients.producer.ProducerRecord");
            // The record carries the topic, a String key and the raw bytes, which loadConfig's
            // built settings serialize with StringSerializer and ByteArraySerializer. value must
            // be non-null, because its length is logged before the send.
            Object data = recordClass.getConstructor(String.class, Object.class, Object.class).newInstance(name, key, value);
            Object metadata = null;
            task_tools.msg("KafkaTask: Preparing to send record to topic=" + name + ", key=" + key + ", value.length=" + value.length);
            Object future = ReflectionHelper.invoke(producer, "send", new Class[]{recordClass}, new Object[]{data});
            // get on the returned future blocks until the broker acknowledges the record or the
            // send fails, so each call sends one record synchronously.
            metadata = ReflectionHelper.invoke(future, "get", null, null);
            Object topic = ReflectionHelper.invoke(metadata, "topic", null, null);
            Object partition = ReflectionHelper.invoke(metadata, "partition", null, null);
            Object offset = ReflectionHelper.invoke(metadata, "offset", null, null);
            task_tools.msg("KafkaTask: Sent: {" + key + ":" + name + "}, topic: " + topic + ", partition: " + partition + ", offset: " + offset);
        } catch (Exception e) {
            task_tools.msg("Kafka client log: " + e);
            if (e.getCause() != null) {
                try {
                    Exception eee = (Exception) e.getCause();
                    for (int x = 0; x < 4; x++) {
                        task_tools.msg(eee);
                        if (eee.getCause() == null)
                            break;
                        eee = (Exception) eee.getCause();
                    }
                } catch (Exception ee) {
                    task_tools.msg(ee);
                }
            }
            throw e;
        }
    }


    public void close() throws Exception {
        if (producer != null) {
            ReflectionHelper.invoke(producer, "close", null, null);
        }
    }

    public Object getProducer() {
        return producer;
    }


    public static Properties loadConfig(Properties prefs) throws Exception {
        Properties props = new Properties();
        // When kafka_custom_config is "true", the stored text is parsed as properties and none of
        // the settings built below are added.
        if (prefs.getProperty("kafka_custom_config", "false").equals("true")) {
            ByteArrayInputStream bais = new ByteArrayInputStream(prefs.getProperty("kafka_custom_config_data", "").getBytes("UTF8"));
            props.load(bais);
        } else {
            //  Define the connection properties
            props.put("bootstrap.servers", prefs.getProperty("kafka_host", "localhost") + ":" + prefs.getProperty("kafka_port", "9092"));
            props.put("client.id", "BraneVik");
            props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
            // max.block.ms caps how long send and partitionsFor wait for metadata, here 10
            // seconds.
            props.put("max.block.ms", "10000");
            props.put("request.timeout.ms", "20000");
            // A user name switches on SASL. A user name alone gives SASL_PLAINTEXT, kafka_ssl
            // alone gives SSL, both give SASL_SSL, and neither leaves security.protocol unset.
            String sasl = (prefs.getProperty("kafka_username", "").equals("") ? "" : "SASL_");
            if (!sasl.equals("") || prefs.getProperty("kafka_ssl", "false").equals("true")) {
                if (prefs.getProperty("kafka_ssl", "false").equals("false")) {
                    props.put("security.protocol", (sasl + "PLAINTEXT"));
                } else {
                    props.put("security.protocol", (sasl + "SSL"));
                    //  Handle Keystore
                    if (!prefs.getProperty("kafka_keystore_path", "").equals("")) {
                        props.put("ssl.keystore.location", prefs.getProperty("kafka_keystore_path", ""));
                        // Stored passwords pass through Common.encryptDecrypt with false before
                        // they reach the client settings.
                        props.put("ssl.keystore.password", Common.encryptDecrypt(prefs.getProperty("kafka_keystore_pass", ""), false));
                    }

                    // Handle Truststore
                    if (prefs.getProperty("kafka_truststore_path", "").equals("")) {
                        // Without a truststore path, the JVM's own cacerts file is used, with the
                        // password changeit unless one is set.
                        props.put("ssl.truststore.location", System.getProperty("java.home") + "/lib/security/cacerts");
                        if (prefs.getProperty("kafka_truststore_pass", "").equals("")) {
                            props.put("ssl.truststore.password", "changeit");
                        } else {
                            props.put("ssl.truststore.password", Common.encryptDecrypt(prefs.getProperty("kafka_truststore_pass", ""), false));
                        }

                    } else {
                        props.put("ssl.truststore.location", prefs.getProperty("kafka_truststore_path", ""));
                        props.put("ssl.truststore.password", Common.encryptDecrypt(prefs.getProperty("kafka_truststore_pass", ""), false));
                    }

                    if (prefs.getProperty("kafka_ssl_disable_endpoint_check", "false").equals("true")) {
                        // An empty identification algorithm turns off broker host name checking,
                        // and the warning is logged each time this config is built.
                        props.put("ssl.endpoint.identification.algorithm", "");
                        Common.log("SERVER", 0, "KafkaTask: WARNING - broker hostname verification (ssl.endpoint.identification.algorithm) is DISABLED via kafka_ssl_disable_endpoint_check=true. The Kafka broker TLS identity is NOT checked; MITM interception of SASL credentials is possible.");
                    }
                }
                if (!sasl.equals("")) {
                    props.put("sasl.mechanism", "PLAIN");
                }
                if (!sasl.equals("")) {
                    // The user name is inserted between the quotes exactly as stored.
                    props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"" + prefs.getProperty("kafka_username", "") + "\" password=\"" + Common.encryptDecrypt(prefs.getProperty("kafka_password", ""), false) + "\";");
                }
            }
        }

        //  Check if this config is using Kerberos authentication
        if (props.getProperty("sasl.jaas.config", "").contains("Krb5LoginModule") && !props.getProperty("krb5_conf", "").equals("")) {
            System.setProperty("java.security.krb5.conf", props.getProperty("krb5_conf", ""));
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        }
        // The same prefs object is changed in place and returned.
        prefs.put("kafka_connection_config", props);
        return prefs;
    }

}
