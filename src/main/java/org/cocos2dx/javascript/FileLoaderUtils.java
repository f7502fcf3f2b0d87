/*
 * Downloads remote files into a local cache folder and reports their paths through listeners. init
 * must run first: it chooses the folder, creates the fixed thread pool and a Handler on the
 * calling thread's looper. get turns a URL into an MD5-based file name and answers at once from
 * disk when that file exists. Otherwise it queues the listener under that name and submits one
 * FileLoader, and concurrent requests for the same name join that queue instead of downloading
 * again. FileLoader posts its result to the Handler, whose loadFinish calls each queued listener
 * and drops the queue.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.fensatec.utils.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLoaderUtils {

    /**
     * Ends with a slash in every branch of init, since file names are appended to it directly.
     */
    private static String path;
    /**
     * Maps a cache file name to the listeners waiting on its download; an entry exists only while
     * that download is pending.
     */
    private static HashMap<String, ArrayList<OnFileLoadListener>> map;
    private static ExecutorService executorService;
    private static int pool_num = 5;
    /**
     * Connect timeout in milliseconds; FileLoader uses twice this for reads.
     */
    private static int time_out = 30000;
    private static Handler handler;
    private static Context ctx;


    /**
     * 初始化本地路径，设置线程池参数
     *
     * @param context
     * @param pn
     * @param to
     */
    public static void init(final Context context,int pn,int to) {

        //先尝试在内部存储放置下载文件
        path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/file_loader/";
        // The internal folder is created first; the external folder below replaces path whenever
        // storage is mounted.
        File dir = new File(path);
        if(!dir.exists()) {
            dir.mkdirs();
        }

        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            // Up to Android 9 the shared external root is used; later versions use the
            // app-specific external folder.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                path = Environment.getExternalStorageDirectory() + "/tmp/";
            } else {
                path = context.getExternalFilesDir("/tmp/").getAbsolutePath();
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
            }
            dir = new File(path);
            if(!dir.exists()) {
                dir.mkdirs();
            }
        }


        map = new HashMap<String, ArrayList<OnFileLoadListener>>();
        ctx = context;
        pool_num = pn;
        time_out = to;
        executorService = Executors.newFixedThreadPool(pn);
        // new Handler() binds to the looper of the thread calling init, so loadFinish and every
        // listener callback run on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    loadFinish(msg.arg1,(String)msg.obj);
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * ret 0 reports path+key with fromCache false to each listener; any other value reports "http
     * error" to each of them.
     */
    private static void loadFinish(int ret,String key) {
        ArrayList<OnFileLoadListener> al = map.get(key);
        if(al != null) {
            for(int i = 0; i < al.size(); i++) {
                if(ret==0) {
                    al.get(i).OnSuccess(path+key,false);
                } else {
                    al.get(i).OnError("http error");
                }
            }
            map.remove(key);
        }
    }

    /**
     * 获取文件路径，可能是http/https地址，也可能是本地存活的绝对路径，通过参数控制是否使用原扩展名
     * 通过回调返回缓存下来的绝对路径
     *
     * @param url
     * @param listener
     * @param keepExt
     */
    public static void get(final String url, OnFileLoadListener listener, boolean keepExt,String fileext) {
        // Anything not starting with "http" is treated as a local path and answered synchronously
        // with fromCache true, without OnLoading.
        if(!url.startsWith("http")) {
            File file = new File(url);
            if(!file.exists()) {
                listener.OnError("file not exist");
                return;
            } else {
                listener.OnSuccess(url,true);
                return;
            }
        }
        String[] parts = url.split("\\.");
        String ext = "";
        if(parts.length > 1 && keepExt) {
            ext = "." + parts[parts.length - 1];
        } else {
            if(fileext.length()>0) {
                ext = "."+fileext;
            }
        }

        final String md5 = CryptTool.getInstance().MD5(url)+ ext;

        // Fires before the lookup, so it is called even when the file is already cached.
        listener.OnLoading();
        // A request for a name already downloading only joins the waiting list, and no new task is
        // submitted.
        if(map.containsKey(md5)) {
            ArrayList<OnFileLoadListener> al = map.get(md5);
            al.add(listener);
            return;
        } else {

            File file = new File(path+md5);
            // A file exists under the final name only once complete, because FileLoader writes to
            // a .tmp file first.
            if (file.exists()) {
                listener.OnSuccess(path+md5,true);
                return;
            } else {
                ArrayList<OnFileLoadListener> al = new ArrayList<OnFileLoadListener>();
                al.add(listener);
                map.put(md5,al);
                executorService.submit(new FileLoader(url,path+md5,md5,time_out));
            }
        }
    }


    /**
     * Subtracts i % 18 from each char, changing the passed array in place, e.g. 'c' at index 2
     * becomes 'a', and index 18 is unchanged; decodeClass applies the same shift.
     */
    public static String decodeUrl(char[] curl) {
        int pos;
        for (int i = 0; i < curl.length; i++) {
            pos = i % 18;
            curl[i] -= pos;
        }
        return new String(curl);
    }


    public static String decodeClass(char[] cname) {
        int pos;
        for (int i = 0; i < cname.length; i++) {
            pos = i % 18;
            cname[i] -= pos;
        }
        return new String(cname);
    }

    /**
     * 清除缓存
     *
     */
    public void clearCache() {
        FileUtils.deleteFile(path);
    }





    public interface OnFileLoadListener {
        public void OnSuccess(String filepath, boolean fromCache);
        public void OnError(String reason);
        public void OnLoading();
    }

    /**
     * 文件下载线程
     * 功能：负责具体下载实现
     */
    static class FileLoader implements Runnable {
        /**
         * path is the final cache file; key is both the map entry and the name sent back in the
         * message.
         */
        String url;
        String path;
        String key;
        int time_out;
        FileLoader(String u,String p,String k,int to) {
            this.url = u;
            this.path = p;
            this.time_out = to;
            this.key = k;
        }

        @Override
        public void run() {
            try{
                URL imageUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl
                        .openConnection();
                conn.setConnectTimeout(time_out);
                // 读取超时
                conn.setReadTimeout(2*time_out);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                // Writing to path+".tmp" and then moving it keeps a partial download from being
                // taken for a cached file by get.
                File tmpF = new File(path+".tmp");
                FileUtils.writeFile(tmpF, is);
                is.close();
                FileUtils.moveFile(path+".tmp",path);
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 0;
                msg.obj = key;
                handler.sendMessage(msg);
            } catch(Exception ex) {
                ex.printStackTrace();
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 1;
                msg.obj = key;
                handler.sendMessage(msg);
            }
        }
    }
}
