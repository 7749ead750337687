package com.bratara.MTSafe.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one binary POST per call. The connection is kept in a field, so one instance handles one
 * send at a time.
 */
public class SendPostMessage {

    private HttpURLConnection conn = null;

    /**
     * 发送post请求
     *
     * @param InBytes 字节数组
     * @param Url      发送地址
     * @return byte[] 响应内容
     * @exception Exception on a failed connection, a status other than 200, or a read error
     */
    public byte[] send(String Url, byte[] InBytes) throws Exception {
        // Reused as the chunk buffer for each read of the response, then replaced by the whole body.
        byte[] OutBytes= new byte[1024];
        try {
            URL u = new URL(Url);                                   //输入POST的URL
            conn = (HttpURLConnection) u.openConnection();          //连接

            // Only the connect step is limited, to 3 seconds; reads use the platform default.
            conn.setConnectTimeout(3000);
            conn.setDoOutput(true);                                  // 是否输入参数
            conn.setRequestMethod("POST");                          //设置POST方式请求
            conn.setUseCaches(false);                                // post方式不能使用缓存
            conn.setRequestProperty("Content-Type", "application/binary");          //设置请求头信息
            conn.setRequestProperty("Content-Length", String.valueOf(InBytes.length));  //设置请求头信息
            conn.setDoInput(true);                                  //setDoInput的默认值就是true

            conn.connect();

            OutputStream out = conn.getOutputStream();      //获得连接输出流
            out.write(InBytes, 0, InBytes.length);          //输入参数

            int code = conn.getResponseCode();              //获得服务器响应代码
            // Only status 200 counts as success; any other code, including other 2xx codes, is
            // printed and thrown.
            if (code == 200) {
                InputStream in =  conn.getInputStream();

                ByteArrayOutputStream boutput = new ByteArrayOutputStream();
                int i = 0;
                try {
                    while((i = in.read(OutBytes)) != -1) {
                        boutput.write(OutBytes, 0, i);
                    }
                    OutBytes = boutput.toByteArray();
                    System.out.println("Success!");
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    throw e;
                }
            }
            else{
                System.out.println("ERROR===" + code);
                throw new IOException("ERROR===" + code);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            // Disconnecting in finally releases the connection on every path, including after a
            // failed connect.
            if (conn != null) {
                conn.disconnect();                                  //断开连接
            }
        }
        return OutBytes;
    }

}
