/*
 * Holds one device's stored connection settings (address, port, DDNS id, credentials, channel
 * count) together with its changing login, P2P, push and reconnection state. Instances are plain
 * mutable records: setters store values without validation, and getters return them unchanged. The
 * address, credential, DDNS, name, database-id and login accessors are synchronized on the
 * instance; the other accessors are not. Objects can be cloned and serialized, so copies carry
 * every field, credentials included.
 */
package com.dallatia.rxcam.db;

import com.dallatia.rxcam.network.UserRightParam;

import java.io.Serializable;

public class EyeHomeDevice implements Cloneable, Serializable {
    /**
     * Java serialization compares this value on reading, so changing it makes previously
     * serialized devices fail to deserialize.
     */
    public static final long serialVersionUID = 123456789L;

    /**
     * ID值，数据库中device表的主键
     */
    private int devDBid = -1;

    /**
     * 设备ID值
     */
    private int dvrId = 0;

    /**
     * 设备名称
     */
    private String deviceName = "";

    /**
     * 设备IP
     */
    private String deviceIP = "";

    /**
     * 设备端口号
     */
    private int devicePort = 0;

    /**
     * 本地映射端口号
     */
    private int p2pLocalPort = 0;

    /**
     * 登陆用户名
     */
    private String usrName = "";

    /**
     * 登陆密码
     */
    private String usrPassword = "";

    /**
     * 设备通道数量
     */
    private int channelNum = 0;

    /**
     * DDNS 平台id
     */
    private String ddnsid = "";

    /**
     * 是否是DDNS登陆
     */
    private boolean isUseDDNSid = false;

    /**
     * 是否登录状态
     */
    private boolean logined = false;
    /**
     * 登陆类型
     */
    private int loginType = 0;
    /**
     * 连接次数
     */
    private int connectCount = 0;

    /**
     * 设备类型
     */
    private int deviceType = 0;
    /**
     * Starts at -1 rather than 0, and this class never changes it except through setConnectStatus.
     */
    private int connectStatus = -1;
    /**
     * Stays null until setUsrRight is called, so getUsrRight callers must handle null.
     */
    private UserRightParam usrRight = null;
    /**
     * P2P 设备类型
     */
    private int p2pType = -1;
    private boolean isUsedPush = false;
    /**
     * Defaults to an empty string, not null, until setPushId stores something else.
     */
    private String pushId = "";
    //下面参数用于记录内外网切换过程中，设备的连接状态
    /**
     * 设备是否在内外网切换中，该参数处于-1时不做特殊处理
     */
    private int connectionStart = -1;
    /**
     * 设备是否是根据端口映射登录
     */
    private int portMapping = -1;
    /**
     * p2p 连接状态，当 p2pConnectStatus =-1， 则未进行过p2p连接
     */
    private int p2pConnectStatus = -1;
    /**
     * 登陆线程是否存活
     */
    private boolean isLoginThreadRunning = false;

    /**
     * 停止登录线程
     */
    private boolean isLoginThreadStop = false;

    /**
     * 登陆设备时是否重置设备端口号
     */
    private boolean isResetPort = false;

    /**
     * Widened to public so callers can copy a device; super.clone copies field values only, so the
     * copy shares the same UserRightParam object as the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cannot throw here because the class implements Cloneable, but callers still have to
        // catch the declared exception.
        return super.clone();
    }

    public synchronized int getChannelNum() {
        return channelNum;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public int getConnectionStart() {
        return connectionStart;
    }

    public synchronized String getDdnsid() {
        return ddnsid;
    }

    /**
     * Returns -1 until setDevDBid is called.
     */
    public synchronized int getDevDBid() {
        return devDBid;
    }

    public synchronized String getDeviceIP() {
        return deviceIP;
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }

    public synchronized int getDevicePort() {
        return devicePort;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDvrId() {
        return dvrId;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getP2pConnectStatus() {
        return p2pConnectStatus;
    }

    public int getP2pLocalPort() {
        return p2pLocalPort;
    }

    public int getP2pType() {
        return p2pType;
    }

    public int getPortMapping() {
        return portMapping;
    }

    public String getPushId() {
        return pushId;
    }

    public synchronized String getUsrName() {
        return usrName;
    }

    public synchronized String getUsrPassword() {
        return usrPassword;
    }

    /**
     * May return null; see the field default.
     */
    public UserRightParam getUsrRight() {
        return usrRight;
    }

    /**
     * @return isLoginThreadRunning
     */
    public boolean isLoginThreadRunning() {
        return isLoginThreadRunning;
    }

    public boolean isLoginThreadStop() {
        return isLoginThreadStop;
    }

    /**
     * Synchronized like setLogined, so both go through the instance's monitor.
     */
    public synchronized boolean isLogined() {
        return logined;
    }

    public boolean isResetPort() {
        return isResetPort;
    }

    public synchronized boolean isUseDDNSid() {
        return isUseDDNSid;
    }

    public boolean isUsedPush() {
        return isUsedPush;
    }

    public void setChannelNum(int channelNum) {
        this.channelNum = channelNum;
    }

    public void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }

    public void setConnectionStart(int connectionStart) {
        this.connectionStart = connectionStart;
    }

    public synchronized void setDdnsid(String ddnsid) {
        this.ddnsid = ddnsid;
    }

    /**
     * Accepts any value; nothing checks that it matches an existing database row.
     */
    public synchronized void setDevDBid(int devDBid) {
        this.devDBid = devDBid;
    }

    /**
     * Passing null replaces the empty-string default, so getDeviceIP can then return null.
     */
    public synchronized void setDeviceIP(String deviceIP) {
        this.deviceIP = deviceIP;
    }

    public synchronized void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public synchronized void setDevicePort(int devicePort) {
        this.devicePort = devicePort;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDvrId(int dvrId) {
        this.dvrId = dvrId;
    }

    /**
     * @param isLoginThreadRunning
     *            isLoginThreadRunning
     */
    public void setLoginThreadRunning(boolean isLoginThreadRunning) {
        this.isLoginThreadRunning = isLoginThreadRunning;
    }

    public void setLoginThreadStop(boolean isLoginThreadStop) {
        this.isLoginThreadStop = isLoginThreadStop;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public synchronized void setLogined(boolean logined) {
        this.logined = logined;
    }

    public void setP2pConnectStatus(int p2pConnectStatus) {
        this.p2pConnectStatus = p2pConnectStatus;
    }

    public void setP2pLocalPort(int p2pLocalPort) {
        this.p2pLocalPort = p2pLocalPort;
    }

    public void setP2pType(int p2pType) {
        this.p2pType = p2pType;
    }

    public void setPortMapping(int portMapping) {
        this.portMapping = portMapping;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setResetPort(boolean isResetPort) {
        this.isResetPort = isResetPort;
    }

    public synchronized void setUseDDNSid(boolean isUseDDNSid) {
        this.isUseDDNSid = isUseDDNSid;
    }

    public void setUsedPush(boolean isUsedPush) {
        this.isUsedPush = isUsedPush;
    }

    public synchronized void setUsrName(String usrName) {
        this.usrName = usrName;
    }

    /**
     * The password is an ordinary non-transient field, so it is written out on serialization and
     * copied by clone.
     */
    public synchronized void setUsrPassword(String usrPassword) {
        this.usrPassword = usrPassword;
    }

    /**
     * Stores the reference as given; later changes to that object show through this device and
     * through any clone of it.
     */
    public void setUsrRight(UserRightParam usrRight) {
        this.usrRight = usrRight;
    }
}
