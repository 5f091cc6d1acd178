/*
 * Wraps an Apache Commons Net FTPClient to connect and log in, upload one or several files, delete
 * a remote file, and download a file with resume and percentage progress. Each public operation
 * opens its own connection with openConnect and reports each stage to a caller-supplied listener
 * as one of the status strings defined here. Uploads close the connection on a separate thread,
 * while delete and download close it themselves, except when the remote file is missing. One
 * FTPClient is reused by every operation, so overlapping calls on one instance share the same
 * connection.
 */
package com.obteria.macyandlarry.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**ftp连接的工具类
 */

public class FTPUtil {
    private String hostName ; // FTP 服务器地址
    private int serverPort ; // FTP 端口号，小于0时使用默认端口
    private String userName ; // 设置user name属性
    private String password ; // 设置password属性
    // FTP 客户端
    private FTPClient ftpClient;
    /**
     *  文件操作返回的状态字段
     */
    public static final String FTP_UPLOAD_SUCCESS = "ftp文件上传成功";
    public static final String FTP_UPLOAD_FAIL = "ftp文件上传失败";
    public static final String FTP_CONNECT_FAIL = "ftp连接失败";
    public static final String FTP_DISCONNECT_SUCCESS = "ftp断开连接";
    public static final String FTP_FILE_NOTEXISTS = "ftp上文件不存在";
    public static final String FTP_UPLOAD_LOADING = "ftp文件正在上传";
    public static final String FTP_CONNECT_SUCCESSS = "ftp连接成功";

    public static final String FTP_DELETEFILE_FAIL = "ftp文件删除失败";
    public static final String FTP_DELETEFILE_SUCCESS = "ftp文件删除成功";
    public static final String FTP_DOWN_LOADING = "ftp文件正在下载";
    public static final String FTP_DOWN_SUCCESS = "ftp文件下载成功";
    public static final String FTP_DOWN_FAIL = "ftp文件下载失败";
    /**
     * 构造默认的对象信息
     */
    public FTPUtil() {
        // Fixed defaults of port 21 and built-in credentials; use the four-argument constructor
        // for any other server.
        hostName ="203.0.113.10"; // FTP 服务器地址
        serverPort =21; // FTP 端口号
        userName = "ftpuser"; // 设置user name属性
        password ="YOUR_FTP_PASSWORD"; // 设置password属性
        ftpClient = new FTPClient();
    }
    /**
     * 根据输入的hostAdress,port,userName,passoword构造一个对象
     * @param hostName
     * @param serverPort
     * @param userName
     * @param password
     */
    public FTPUtil(String hostName,int serverPort,String userName,String password){
        this.hostName=hostName;
        this.serverPort=serverPort;
        this.userName=userName;
        this.password=password;
        ftpClient = new FTPClient();
    }

    /**
     * 关闭ftp连接
     * @throws IOException
     */
    public  void closeConnect()throws IOException{
        // Logs out before disconnecting; either call can throw IOException, which reaches the
        // caller.
        if(ftpClient!=null){
            ftpClient.logout();
            ftpClient.disconnect();

        }
    }

    /**
     * 连接并登录到ftp服务器
     * @throws IOException 连接或登录失败
     */
    public  void openConnect()throws IOException{
        // Set before connect, so the control connection uses UTF-8 for commands and file names
        // from the start.
        ftpClient.setControlEncoding("UTF-8");

        // A negative port falls back to the client's default FTP port.
        if(serverPort<0){
            ftpClient.connect(hostName);
        }else{
            ftpClient.connect(hostName, serverPort);
        }
        int reply;


        // The connect reply and the login reply must both be positive completion (2xx) codes;
        // otherwise the socket is closed and the code goes into the exception text, e.g. "connect
        // fail: 530" for a rejected login.
        reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)){
            //断开
            ftpClient.disconnect();
            throw new IOException("connect fail: " + reply);
        }
        ftpClient.login(userName,password);
        reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)){
            ftpClient.disconnect();
            throw new IOException("connect fail: " + reply);
        }

        // 开通中文支持
        FTPClientConfig config=new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);

        // The config above takes the first word of the SYST reply as the server type, e.g. "UNIX
        // Type: L8" gives "UNIX", and together with language "zh" it is applied before any listing
        // is parsed.
        config.setServerLanguageCode("zh");
        ftpClient.configure(config);

        // 设置传输方式
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(2);

    }


    /**
     * 上传文件前需要执行的
     * 打开远程服务器的连接以及路径配置
     * @throws IOException
     */
    private void uploadBeforeOperate(String remotePath,UploadProgressListener uploadProgressListener)throws IOException{
        // 以连接到指定的 FTP 服务器
        try {
            // A connect failure is reported as FTP_CONNECT_FAIL and then rethrown, so callers
            // do not reach the upload loop.
            openConnect();
            uploadProgressListener.onUploadProgress(FTPUtil.FTP_CONNECT_SUCCESSS, 0,null);
        } catch (IOException e1) {
            e1.printStackTrace();
            uploadProgressListener.onUploadProgress(FTPUtil.FTP_CONNECT_FAIL,0,null);
            throw e1;
        }
        ftpClient.setFileTransferMode(10);
        // The result of makeDirectory is not checked, so an existing folder is accepted; changing
        // into it makes the upload names below relative to remotePath.
        ftpClient.makeDirectory(remotePath);
        ftpClient.changeWorkingDirectory(remotePath);
    }

    /**
     * 上传单个文件
     * @param file
     * @param uploadFileName
     * @return 是否上传成功
     */
    private  boolean uploadingSingle(File file,String uploadFileName,UploadProgressListener uploadProgressListener)throws IOException{
        boolean flag = false;
        // storeFile reads from a ProgressInputStream that wraps the buffered file and is given the
        // listener and the file; storeFile returns true only when the server confirms the
        // transfer.
        BufferedInputStream buffIn=new BufferedInputStream(new FileInputStream(file));
        /*
        真正的实现上传
         */
        ProgressInputStream progressInput = new ProgressInputStream(buffIn, uploadProgressListener, file);
        flag = ftpClient.storeFile(uploadFileName, progressInput);
        buffIn.close();
        return flag;
    }


    /**上传多个文件
     * @param srcFileList
     * @param serverpath
     * @param uploadFileName
     * @throws IOException
     */
    public  void uploadMultiFile(LinkedList<File> srcFileList, String serverpath, String uploadFileName,  UploadProgressListener uploadProgressListener)throws IOException {
        /*
         * 上传之前需要做的一些操作
         * 1、连接远程服务器
         * 2、定义文件在服务器上面的路径
         */
        uploadBeforeOperate(serverpath, uploadProgressListener);

        boolean flag;
        // Each file in the list is stored under its own name. Each file yields its own
        // SUCCESS or FAIL event with uploadSize 0; an empty list yields only connect and
        // disconnect events.
        for (File srcFile  : srcFileList) {
            flag = uploadingSingle(srcFile,srcFile.getName(),uploadProgressListener);
            if (flag) {
                uploadProgressListener.onUploadProgress(FTPUtil.FTP_UPLOAD_SUCCESS, 0,srcFile);
            } else {
                uploadProgressListener.onUploadProgress(FTPUtil.FTP_UPLOAD_FAIL, 0,srcFile);
            }
        }
        //进行一些关闭操作
        uploadAfterOperate(uploadProgressListener);
    }

    /**上传单个文件
     * @param srcFile
     * @param serverpath
     * @param uploadFileName
     * @throws IOException
     */
    public  void uploadSingleFile(File srcFile,String serverpath,String uploadFileName,UploadProgressListener uploadProgressListener)throws IOException{
        // Events arrive in this order: connect success, then one upload success or fail event for
        // srcFile, then disconnect; a connect failure throws before any upload starts.
        uploadBeforeOperate(serverpath, uploadProgressListener);
        boolean flag;
        flag = uploadingSingle(srcFile, uploadFileName, uploadProgressListener);
        if (flag) {
            uploadProgressListener.onUploadProgress(FTPUtil.FTP_UPLOAD_SUCCESS, 0,srcFile);
        } else {
            uploadProgressListener.onUploadProgress(FTPUtil.FTP_UPLOAD_FAIL, 0,srcFile);
        }
        uploadAfterOperate(uploadProgressListener);

    }

    /**上传文件之后的操作
     *
     */
    private void uploadAfterOperate(final UploadProgressListener uploadProgressListener){
        // 上传完成之后关闭连接
        uploadProgressListener.onUploadProgress(FTPUtil.FTP_DISCONNECT_SUCCESS, 0,null);

        // The disconnect event is sent before this thread runs, so listeners can see it while
        // logout and disconnect are still in progress; errors here are only printed.
        new Thread(){
            @Override
            public void run(){
                try {
                    closeConnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     FTP文件上传的监听，用于实现实时上传信息的获取
     * 通过这个实现实时读取FTP上传的操作
     *
     */
    public interface UploadProgressListener {
        /**
         *ftp文件上传的状态信息
         * @param currentStep 主要是当前上传的进度
         */
        public void onUploadProgress(String currentStep, long uploadSize, File file);
    }

    /*删除一个文件*/
    public void deleteSingleFile(String filepath, DeleteFileProgressListener deleteFileProgressListener)throws IOException{
        // Unlike the upload methods, a connect failure here is reported and the method then
        // returns without throwing.
        try {
            openConnect();
            deleteFileProgressListener.onDeleteProgress(FTPUtil.FTP_CONNECT_SUCCESSS);
        } catch (IOException e1) {
            e1.printStackTrace();
            deleteFileProgressListener.onDeleteProgress(FTPUtil.FTP_CONNECT_FAIL);
            return;
        }
        // An empty listing is treated as a missing file, and that branch returns without logging
        // out; the other branch closes the connection and reports disconnect after the delete
        // result.
        FTPFile[] files = ftpClient.listFiles(filepath);
        if(files.length==0){
            deleteFileProgressListener.onDeleteProgress(FTPUtil.FTP_FILE_NOTEXISTS);
        }else{
            if(ftpClient.deleteFile(filepath)){
                deleteFileProgressListener.onDeleteProgress(FTPUtil.FTP_DELETEFILE_SUCCESS);
            }else{
                deleteFileProgressListener.onDeleteProgress(FTPUtil.FTP_DELETEFILE_FAIL);
            }
            closeConnect();
            deleteFileProgressListener.onDeleteProgress(FTPUtil.FTP_DISCONNECT_SUCCESS);
        }

    }

    /**
     * ftp文件删除 监听，用于实现实时判断文件
     * 的删除操作
     */
    public interface DeleteFileProgressListener {
        public void onDeleteProgress(String message);
    }
    /**
     * 下载一个文件，支持断点续传，下载进度汇报
     * @param remote 远程文件路径
     * @param filePath 本地文件存放目录
     * @param fileUrl 本地文件名
     * @throws IOException
     */
    public  void downloadSingleFile(String remote, String filePath, String fileUrl, DownLoadProgressListener downLoadProgressListener)throws IOException{
       // Connect handling matches delete: a failure is reported as FTP_CONNECT_FAIL and the method
       // returns.
       try {
            openConnect();
           downLoadProgressListener.onDownLoadProgress(FTPUtil.FTP_CONNECT_SUCCESSS,0,null);
        } catch (IOException e1) {
            e1.printStackTrace();
           downLoadProgressListener.onDownLoadProgress(FTPUtil.FTP_CONNECT_FAIL,0,null);
            return;
        }
        // 先判断服务器文件是否存在
        FTPFile[] files = ftpClient.listFiles(remote);
        if (files.length == 0) {
            downLoadProgressListener.onDownLoadProgress(FTPUtil.FTP_FILE_NOTEXISTS,0,null);
            return ;
        }
        File localF = new File(filePath);
        if (!localF.exists()) {
            localF.mkdirs();
        }
        // The two parts are joined without a separator, so filePath must end with one, e.g.
        // "/sdcard/dl/" + "a.zip".
        String localF1 = filePath+fileUrl;
        //接着判断下载的文件是否能断点下载
        long serverSize = files[0].getSize(); // 获取远程文件的长度

        File localFile = new File(localF1);
        // Resume rule: a local file shorter than the remote one is kept and appended to from its
        // length, e.g. 400 of 1000 bytes restarts at offset 400; a local file as long or longer is
        // deleted and fetched from 0.
        long localSize = 0;
        // 判断本地是否存在文件，及其大小
        if (localFile.exists()) {
            localSize = localFile.length(); // 如果存在文件，则返回文件的大小
            if (localSize >= serverSize) { //如果本地的文件大小大于等于此时下载的文件，就先删除本地文件在执行下载的操作
                File file = new File(localF1);
                file.delete();
                localSize = 0;
            }
        }

        // 进度
        long step = serverSize/100;
        // step is one percent of the remote size, e.g. 10,000 bytes gives 100. currentSize counts
        // only the bytes fetched in this call, so a resumed download that fetches 6,000 new bytes
        // of 10,000 ends at 60.
        long progress = 0;
        long currentSize = 0;
        // Opened in append mode, so resumed bytes follow the kept prefix; setRestartOffset makes
        // the server start the next retrieve at the same offset.
        OutputStream out = new FileOutputStream(localFile,true);
        ftpClient.setRestartOffset(localSize);
        InputStream in = ftpClient.retrieveFileStream(remote);
        // A null stream means the transfer could not be started; the local file keeps whatever
        // bytes it already had.
        if (in == null) {
            out.close();
            downLoadProgressListener.onDownLoadProgress(FTPUtil.FTP_DOWN_FAIL,0,null);
            closeConnect();
            downLoadProgressListener.onDownLoadProgress(FTPUtil.FTP_DISCONNECT_SUCCESS,0,null);
            return;
        }
        byte[] bytes = new byte[1024];
        int c;
        while ((c = in.read(bytes)) != -1) {
            out.write(bytes, 0, c);
            currentSize += c;
            // 文件不足100字节时不计算进度
            long nowProcess = step > 0 ? currentSize/step : 0;

            // A percentage is reported only when it differs from the last one and is a multiple of
            // five. One read can move it by several points, so some multiples are skipped, e.g.
            // with step 100, reads ending at 1,024 and 2,048 bytes report 10 and 20.
            if (nowProcess != progress) {
                progress = nowProcess;
                if (progress % 5 == 0){
                    downLoadProgressListener.onDownLoadProgress(FTPUtil.FTP_DOWN_LOADING,progress,null);
                }
            }

        }
        out.flush();
        out.close();
        // The stream is closed before completePendingCommand, which reads the server's final
        // reply; true means the transfer was confirmed, and the success event then carries the
        // local file.
        in.close();
        //查看下载是不是已经下载完成
        if(ftpClient.completePendingCommand()){
            downLoadProgressListener.onDownLoadProgress(FTPUtil.FTP_DOWN_SUCCESS,0,new File(localF1));
        }else{
            downLoadProgressListener.onDownLoadProgress(FTPUtil.FTP_DOWN_FAIL,0,null);
        }
        //进行关闭之前的操作
        closeConnect();
        downLoadProgressListener.onDownLoadProgress(FTPUtil.FTP_DISCONNECT_SUCCESS,0,null);
    }

    /**
     * ftp文件下载 监听，用于实现实时判断文件
     * 的下载操作
     */
    public interface DownLoadProgressListener {
        public void onDownLoadProgress(String currentStep,long downProcess,File file);
    }

}
