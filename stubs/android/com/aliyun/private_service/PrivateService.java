// Stand-in for the Aliyun player SDK's private service: loads and keeps the encryption key file.
package com.aliyun.private_service;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PrivateService {

    private static byte[] sKey;

    /** 读入加密文件；文件缺失或读不了时抛 IOException */
    public static void initService(Context context, String filePath) throws IOException {
        File file = new File(filePath);
        byte[] key = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(key);
        }
        sKey = key;
    }
}
