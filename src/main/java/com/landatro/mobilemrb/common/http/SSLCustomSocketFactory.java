/*
 * Builds an SSL socket factory from a KeyStore of the platform's default type, passing that store
 * to the Apache-style SSLSocketFactory as its trust store.
 */
package com.landatro.mobilemrb.common.http;

import android.content.Context;
import android.util.Log;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

public class SSLCustomSocketFactory extends SSLSocketFactory {

	//无效
	private static final String KEY_PASS = "<KEYSTORE_PASSWORD>";
	private static final String TAG = "SSLCustomSocketFactory";
    public SSLCustomSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
    }

    public static SSLSocketFactory getSocketFactory(Context context) {
        SSLCustomSocketFactory factory = null;
        InputStream ins = null;
        try {
            KeyStore trustStore = null;
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                // Loading from a null stream initializes an empty key store, so the trust store
                // starts with no certificates, and the password applies to that new store.
                trustStore.load(ins, KEY_PASS.toCharArray());//对证书所在的trustStore设置密码
            } finally {
                if (ins != null) {
                    ins.close();
                }
            }
            factory = new SSLCustomSocketFactory(trustStore);
        } catch (Exception e) {
        	// Any failure is logged and the method returns null, so callers must handle a null
        	// factory.
        	Log.e(TAG, e.getMessage());
        } 
        return factory;
    }
}
