/*
 * Builds the bean objects for device publish messages, turns them into encrypted payloads, and
 * decrypts incoming payloads, all keyed by a local key. Each crypto method creates its own
 * AESUtil, set to "AES" and the key's bytes, so no cipher state is shared between calls. The
 * create methods only fill fields. encryptBeanData encrypts a bean's data field in place, while
 * encodeBean21 and encodeBean22 first serialize the whole bean to JSON. With a null or empty key,
 * or when the cipher throws, the string and byte methods return null after printing the stack
 * trace.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tuya.sdk.mqttprotocol.bean.PublishBean;
import com.tuya.sdk.mqttprotocol.bean.PublishBean2_1;
import com.tuya.sdk.mqttprotocol.bean.PublishBean2_2;
import com.tuya.smart.android.common.utils.AESUtil;

public class MessageCodec {

    /**
     * Unlike createBean22, this variant also carries the sequence number seq, which is stored
     * through setS.
     */
    public static PublishBean2_1 createBean21(long t, int protocol, int seq, Object data) {
        PublishBean2_1 bean = new PublishBean2_1();
        bean.setData(data);
        bean.setProtocol(protocol);
        bean.setT(t);
        bean.setS(seq);
        return bean;
    }

    public static PublishBean2_2 createBean22(long t, int protocol, Object data) {
        PublishBean2_2 bean = new PublishBean2_2();
        bean.setData(data);
        bean.setProtocol(protocol);
        bean.setT(t);
        return bean;
    }

    /**
     * Replaces the bean's data with its encrypted form and returns the same instance. With an
     * empty key the data is kept as given. If encrypt throws, the trace is printed and the bean
     * comes back with its data unchanged.
     */
    public static PublishBean encryptBeanData(PublishBean bean, String localKey) {
        String data = bean.getData();
        if (!TextUtils.isEmpty(localKey)) {
            AESUtil aesUtil = new AESUtil();
            aesUtil.setALGO("AES");
            // getBytes() uses the platform default charset, so for non-ASCII keys the key bytes
            // depend on it.
            aesUtil.setKeyValue(localKey.getBytes());
            try {
                bean.setData(aesUtil.encrypt(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bean;
    }

    public static PublishBean createPublishBean(String gwId, long t, String version, int protocol, String data) {
        PublishBean bean = new PublishBean();
        bean.setPv(version);
        bean.setT(t);
        bean.setGwId(gwId);
        bean.setProtocol(protocol);
        bean.setData(data);
        return bean;
    }

    /**
     * Returns null both for an empty key and for a failed encryption, so a non-null result is
     * always the output of encryptWithBase64.
     */
    public static String encodeBean21(PublishBean2_1 bean, String localKey) {
        // WriteMapNullValue writes fields whose value is null as null instead of dropping them
        // from the JSON.
        String beanDataStr = JSON.toJSONString(bean, SerializerFeature.WriteMapNullValue);
        if (!TextUtils.isEmpty(localKey)) {
            AESUtil aesUtil = new AESUtil();
            aesUtil.setALGO("AES");
            aesUtil.setKeyValue(localKey.getBytes());
            try {
                beanDataStr = aesUtil.encryptWithBase64(beanDataStr);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

        return beanDataStr;
    }

    /**
     * Returns whatever AESUtil.decrypt yields. It returns null when the key is empty or decrypt
     * throws.
     */
    public static String decryptString(String str, String localKey) {
        if (!TextUtils.isEmpty(localKey)) {
            AESUtil aesUtil = new AESUtil();
            aesUtil.setALGO("AES");
            aesUtil.setKeyValue(localKey.getBytes());
            try {
                return aesUtil.decrypt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same steps as decryptString, but passes raw bytes to the byte overload of decrypt.
     */
    public static String decryptBytes(byte[] data, String localKey) {
        if (!TextUtils.isEmpty(localKey)) {
            AESUtil aesUtil = new AESUtil();
            aesUtil.setALGO("AES");
            aesUtil.setKeyValue(localKey.getBytes());
            try {
                return aesUtil.decrypt(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }




    /**
     * Uses the same JSON step as encodeBean21 but yields bytes from encryptWithBytes. The result
     * stays null when the key is empty or encryption throws.
     */
    public static byte[] encodeBean22(PublishBean2_2 bean, String localKey) {
        byte[] result = null;

        String beanDataStr = JSON.toJSONString(bean, SerializerFeature.WriteMapNullValue);
        if (!TextUtils.isEmpty(localKey)) {
            AESUtil aesUtil = new AESUtil();
            aesUtil.setALGO("AES");
            aesUtil.setKeyValue(localKey.getBytes());
            try {
                result = aesUtil.encryptWithBytes(beanDataStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Takes Base64 text and passes it to decryptWithBase64. It returns null on an empty key or on
     * failure.
     */
    public static String decryptBase64(String data, String localKey) {
        if (!TextUtils.isEmpty(localKey)) {
            AESUtil aesUtil = new AESUtil();
            aesUtil.setALGO("AES");
            aesUtil.setKeyValue(localKey.getBytes());
            try {
                return aesUtil.decryptWithBase64(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
