/*
 * Runs Bluetooth LE setup for a Wi-Fi dongle as a started service: it scans for devices whose
 * names contain a tag, connects to one over GATT, turns on notifications, and swaps framed byte
 * commands so the device joins a Wi-Fi network and reports how that went. Work comes in as intents
 * whose "cmd" extra chooses an action in onStartCommand, and results go out as broadcasts. The
 * intended order is discover, then connect with a chosen "bleDevice", then send Wi-Fi credentials
 * (only once connected), then ask for status. The GATT handle, service list and connection flags
 * are shared by the main thread, GATT callbacks, a timer thread and a pool thread.
 */
package com.example.bledonglesettings.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.example.bledonglesettings.DsApp;
import com.example.bledonglesettings.utils.NetworkUtils;
import com.example.bledonglesettings.utils.PoolThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleGattService extends Service {
    private static final String TAG = "BleGattService";
    /**
     * Scan results are kept only when the advertised device name contains this substring.
     */
    private static final String BLE_DEVICE_TAG = "HAGiBiS";
    public static final String ACTION_BLE_DEVICE_ADD = "com.donglesettings.ACTION.DEVICE_ADD";
    public static final String ACTION_BLE_DISCOVER_END = "com.donglesettings.ACTION.BLE_DISCOVER_END";
    public static final String BLE_CMD_START_DISCOVER = "start_ble_discover";
    public static final String BLE_CMD_STOP_DISCOVER = "stop_ble_discover";
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the current GATT connection; startConnectBle replaces it, onServicesDiscovered sets it
     * again, and disconnect paths close it and set it to null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Services found on the last discovery; sendCmd writes to every characteristic in this list,
     * so it must be filled before any command can go out.
     */
    private List<BluetoothGattService> mServiceList;
    private BluetoothDevice bluetoothDevice;
    /**
     * Connection timeout timer, running from startConnectBle until connectSuccess or
     * stopConnectRetry cancels it.
     */
    private Timer timer;
    public static final String ACTION_BLE_CONNECT_SUCCESS = "com.donglesettings.ACTION.BLE_CONNECT_SUCCESS";
    public static final String ACTION_BLE_WIFI_CONNECT_SUCCESS = "com.donglesettings.ACTION.BLE_WIFI_CONNECT_SUCCESS";
    public static final String ACTION_BLE_WIFI_CONNECT_FAIL = "com.donglesettings.ACTION.BLE_WIFI_CONNECT_FAIL";
    public static final String ACTION_BLE_WIFI_CONNECT_PW_ERROR = "com.donglesettings.ACTION.BLE_WIFI_CONNECT_PW_ERROR";
    public static final String BLE_CMD_START_CONNECT = "start_ble_connect";
    public static final String BLE_CMD_DISCONNECT_DEVICE = "disconnect_ble_device";
    public static final String BLE_CMD_START_CONNECT_WIFI = "start_wifi_connect";
    public static final String BLE_CMD_GET_WIFI_CONNECT_STATUS = "get_wifi_connect_status";

    // 发送获取wifi当前连接状态的命令
    private static final byte[] CMD_GET_WIFI_CONNECT_STATUS = new byte[]{(byte) 0xAA, (byte) 0x01, (byte) 0x03, (byte)0x00, (byte)0x00};

    private static final byte[] CMD_SCAN_WIFI_AP = new byte[]{(byte)0xAA, (byte)0x01, (byte)0x01, (byte)0x00, (byte)0x00};
    private int discoverRetryTimes = 0;
    /**
     * Devices already reported in this scan, used by checkBleExist so each address is broadcast
     * once.
     */
    private List<BluetoothDevice> bleDevices = new ArrayList<>();
    /**
     * Blocks a second scan from starting while one runs; stopDiscoverBleDevice and discoverEnd
     * clear it.
     */
    private boolean isStartDiscover = false;
    /**
     * Set only by connectSuccess after service discovery, not by the link coming up, and cleared
     * on a later disconnect; Wi-Fi commands and reconnect checks depend on it.
     */
    private boolean isConnected = false;
    /**
     * Name from the last Wi-Fi connect command; a status frame is broadcast only if the name it
     * carries equals this.
     */
    private String currentConnectWifiName = "";

    // 用于标志时候启动发送检测连接状态的指令，用于过滤数据
    private boolean isStartCheckStatus = false;



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Returning null makes this a start-only service; callers drive it with startService
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBle();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null){
            return Service.START_NOT_STICKY;
        }

        // Cleared on every command, so status frames are accepted only while the latest command
        // was BLE_CMD_GET_WIFI_CONNECT_STATUS.
        isStartCheckStatus = false;

        String cmd = intent.getStringExtra("cmd");

        if(BLE_CMD_START_DISCOVER.equals(cmd)){
            if(!isStartDiscover){
                // A new scan empties the device list and clears the connected flag, so every
                // device found is broadcast again.
                discoverRetryTimes = 0;
                isStartDiscover = true;
                isConnected = false;
                bleDevices.clear();
                Log.d(TAG, "start discover ble device");
                startDiscoverBleDevice();
            }
        }

        if(BLE_CMD_START_CONNECT.equals(cmd)){
            if(!isConnected) {
                // The device comes as a parcelable extra, usually one broadcast earlier by
                // deviceAdd; without it nothing is started.
                bluetoothDevice = intent.getParcelableExtra("bleDevice");
                if(bluetoothDevice == null){
                    return Service.START_NOT_STICKY;
                }
                // The attempt counter restarts for each user-started connect; automatic reconnects
                // from the handler keep adding to it.
                connectTryTimes = 0;
                startConnectBle();
            }
        }


        if(BLE_CMD_DISCONNECT_DEVICE.equals(cmd)){
            Log.d(TAG, "disconnect ble device");
            // Cancels the timeout timer and any queued reconnect before closing, so the closed
            // connection is not reopened a second later.
            stopConnectRetry();
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            if(isStartDiscover){
                stopDiscoverBleDevice();
            }

        }

        // Ignored unless services have been discovered; the credentials are written from a pool
        // thread because connectWifi and sendCmd sleep between writes.
        if(BLE_CMD_START_CONNECT_WIFI.equals(cmd) && isConnected){
            currentConnectWifiName = intent.getStringExtra("wifiName");
            final String pw = intent.getStringExtra("pw");
            final String security = intent.getStringExtra("security");
            final String frequency = intent.getStringExtra("frequency");

            Log.d(TAG, "connect wifi,name = " + currentConnectWifiName);
            PoolThread.getInstance().getPoolThread().submit(new Runnable() {
                @Override
                public void run() {
                    // 开始发送连接wifi的指令
                    connectWifi(currentConnectWifiName, pw, security, frequency);
                    // The same frame goes out three times, 250 ms apart, giving about three
                    // chances for it to reach the device.
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connectWifi(currentConnectWifiName, pw, security, frequency);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connectWifi(currentConnectWifiName, pw, security, frequency);
                }
            });

        }

        if(BLE_CMD_GET_WIFI_CONNECT_STATUS.equals(cmd)){
            Log.d(TAG, "get wifi connect status");
            // 发送获取wifi的连接状态指令
            isStartCheckStatus = true;
            // Runs on the main thread; sendCmd pauses 100 ms after each characteristic write, so
            // the call blocks for that long per characteristic.
            sendCmd(CMD_GET_WIFI_CONNECT_STATUS);
        }

        if(BLE_CMD_STOP_DISCOVER.equals(cmd)){
            stopDiscoverBleDevice();
        }

        // The service is not restarted by the system if it is killed; commands must be sent again.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Teardown follows the disconnect command: stop retries first, then close GATT, then stop
        // any scan.
        stopConnectRetry();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if(isStartDiscover){
            stopDiscoverBleDevice();
        }
        Log.d(TAG, "bleGattService destroy");
        super.onDestroy();
    }



    /**
     * 蓝牙初始化
     */
    private void initBle(){
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    private void startDiscoverBleDevice(){
        // 开始扫描
        mBluetoothAdapter.startLeScan(leScanCallback);
    }

    private void stopDiscoverBleDevice(){
        Log.d(TAG, "stop scan ble device");
        isStartDiscover = false;
        if(mBluetoothAdapter != null){
            // Must pass the same callback instance that started the scan, or the scan is not
            // stopped.
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }

    }

    /**
     * 连接wifi
     * @param wifiName wifi名称
     * @param pw wifi密码
     * @param security 加密类型
     * @param frequency 频率
     */
    private void connectWifi(String wifiName,String pw,String security,String frequency){
        // The frame has fixed fields: 32 bytes of name, 6 of MAC and 64 of password, each
        // zero-padded on the right.
        byte[] wifiNameBytesContainer = new byte[32];
        // getBytes uses the platform default charset, so the 32-byte limit counts encoded bytes,
        // not characters.
        byte[] wifiNameBytes = wifiName.getBytes();

        if(wifiNameBytes.length > 32){
            // The toast is posted through mHandler because this runs on a pool thread; the method
            // returns with nothing sent.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BleGattService.this,"wifi名超过32字节",Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        System.arraycopy(wifiNameBytes, 0, wifiNameBytesContainer, 0, wifiNameBytes.length);

        StringBuilder wifiNameHex = new StringBuilder();
        for(byte b :wifiNameBytesContainer){
            wifiNameHex.append(getHexString(b)).append(" ");
        }

        sendLog("wifi name :"  + wifiName + ":"+  wifiNameHex.toString(),1);

        if(TextUtils.isEmpty(pw)){
            // An empty or null password becomes one zero byte, which gives the same all-zero field
            // as padding and logs a length of 1.
            pw = new String(new byte[]{(byte)0x00});
        }

        byte[] wifiPwBytesContainer = new byte[64];
        byte[] wifiPwBytes = pw.getBytes();

        if(wifiPwBytes.length > 64){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BleGattService.this,"wifi密码超过32字节",Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        System.arraycopy(wifiPwBytes, 0, wifiPwBytesContainer, 0, wifiPwBytes.length);

        sendLog("wifi pw length:" + wifiPwBytes.length,1);


        // 获取当前连接wifi的mac地址
        byte[] macBytesContainer = new byte[6];
        // The MAC of the Wi-Fi network the phone is on goes into the frame byte-reversed, e.g.
        // "11:22:33:44:55:66" becomes 66 55 44 33 22 11; if there are fewer than six parts, the
        // remaining bytes stay zero.
        String mac = NetworkUtils.getConnectedWifiMacAddress(this);
        String[] macs = mac.split(":");
        for (int i =0;i < macs.length;i++) {
            macBytesContainer[i] = (byte)Integer.parseInt(macs[macs.length  -1 - i],16);
        }

        StringBuilder macHex = new StringBuilder();
        for(byte b :macBytesContainer){
            macHex.append(getHexString(b)).append(" ");
        }
        sendLog("mac:" + mac+ "---"+ macHex.toString(),1);

        // Total size is 32 + 6 + 64 + 7 = 109 bytes: a 5-byte header, a frequency byte and a
        // security byte, then the three fields.
        final byte[] cmd = new byte[wifiNameBytesContainer.length + macBytesContainer.length + wifiPwBytesContainer.length + 7];

        // The length field counts everything after the 5-byte header, here 109 - 5 = 104.
        int len = cmd.length - 5;
        byte[] lengthBytes = new byte[2];
        for(int i =0;i < lengthBytes.length;i++) {
            // Shift binds before &, so this takes byte i of len, low byte first: 104 gives 0x68
            // then 0x00.
            lengthBytes[i] = (byte) (len >> (i * 8) & 0xFF);//得到的整形的最低八位
        }

        cmd[0] = (byte)0xAA;
        cmd[1] = (byte)0x01;
        cmd[2] = (byte)0x02;
        cmd[3] = lengthBytes[0];
        cmd[4] = lengthBytes[1];
        // Frequency byte is 1 only for the exact string "5G"; any other value, including null,
        // gives 0.
        if("5G".equals(frequency)){
            cmd[5] = (byte)0x01;
        }else {
            cmd[5] = (byte)0x00;
        }

        // Security byte is 2 for "WEP", 0 for "NONE" and 1 for anything else, null included.
        if("WEP".equals(security)){
            cmd[6] = (byte)0x02;
        }else if("NONE".equals(security)){
            cmd[6] = (byte)0x00;
        }else {
            cmd[6] = (byte)0x01;
        }

        // Fields start at offset 7 (name), 39 (MAC) and 45 (password), running to index 108.
        System.arraycopy(wifiNameBytesContainer, 0, cmd, 7,wifiNameBytesContainer.length);
        System.arraycopy(macBytesContainer, 0, cmd, wifiNameBytesContainer.length + 7,macBytesContainer.length);
        System.arraycopy(wifiPwBytesContainer, 0, cmd, macBytesContainer.length + wifiNameBytesContainer.length + 7,wifiPwBytesContainer.length);
        sendCmd(cmd);

    }
    /**
     * 打开或关闭特征值的回调通知
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // Notifications can be turned on only once a GATT handle exists; before that the call only
        // logs.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // This only tells the local stack to deliver changes; the device itself sends
        // notifications only after its descriptor is written below.
        boolean isEnableNotification =  mBluetoothGatt.setCharacteristicNotification(characteristic,enabled);
        if(isEnableNotification){
            List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
            if(descriptorList != null && descriptorList.size() > 0){
                for(BluetoothGattDescriptor descriptor : descriptorList){
                    // Writes the enable-notification value to every descriptor of the
                    // characteristic, not only a client configuration descriptor, and waits 100 ms
                    // between writes so each can finish before the next is issued.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }

        }else{
            Log.e(TAG,"isEnableNotification is false");
        }
    }


    /**
     * 蓝牙连接结果回调
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        /**
         * 蓝牙连接成功或者失败回调
         * @param gatt
         * @param status 事件的成功或失败
         * @param newState 设备蓝牙连接状态
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG,"onConnectionStateChange status:"+ status + "  newState:" + newState);
            // A successful state change starts service discovery; the connection counts as
            // established only once onServicesDiscovered runs.
            if(status == BluetoothGatt.GATT_SUCCESS){
                gatt.discoverServices();
            }
            // A disconnect before isConnected is set (a failed connect) does nothing here; the
            // timeout timer is left to retry.
            if(newState == BluetoothProfile.STATE_DISCONNECTED){
                // 连接失败或断开
                if(isConnected){
                    // 已经连接上，然后断开
                    isConnected = false;
                    // Message 1 makes the main thread show a toast and close the app's screens
                    // above the first one.
                    mHandler.sendEmptyMessage(1);
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                }

            }

        }

        /**
         * 发现服务
         * @param gatt
         * @param status 状态
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG,"onServicesDiscovered status"+status);
            // The connection is marked successful and the timeout cancelled before the service
            // list is checked, whatever the status.
            connectSuccess();
            // 获取服务列表
            mServiceList = gatt.getServices();
            if(mServiceList != null){
                // Reassigned from the callback's gatt so later writes go to the connection that
                // discovered these services.
                mBluetoothGatt = gatt;
                System.out.println("Services num:"+mServiceList.size());
                for(BluetoothGattService service : mServiceList){
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    System.out.println("Service uuid："+service.getUuid());
                    for(BluetoothGattCharacteristic characteristic : characteristics) {
                        System.out.println("characteristic uuid: " + characteristic.getUuid());
                        // 接收数据
                        setCharacteristicNotification(characteristic, true);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG,"onCharacteristicRead uuid="+characteristic.getUuid());
            // Logs the value as space-separated hex; the read result is not used elsewhere.
            byte[] data = characteristic.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            for(byte b : data){
                stringBuilder.append(getHexString(b)).append(" ");
            }
            Log.d(TAG,"read:"+stringBuilder.toString());


        }

        /**
         * write指令写入的值
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG,"onCharacteristicWrite uuid="+characteristic.getUuid());
            // Logs what was written; nothing waits on this callback, as sendCmd spaces its writes
            // with sleeps.
            byte[] data = characteristic.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            for(byte b : data){
                stringBuilder.append(getHexString(b)).append(" ");
            }
            Log.d(TAG,"write:"+stringBuilder.toString());



        }

        /**
         * 接收设备通知的数据
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG,"onCharacteristicChanged");
            byte[] data = characteristic.getValue();

            // All notification payloads go to checkReceiveMsg, which drops anything that is not a
            // whole, well-formed frame.
            checkReceiveMsg(data);

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG,"onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG,"onDescriptorWrite");

            // 连接ble成功
            sendLog("connect ble device success",2);

            // Runs after each descriptor write. An MTU of 120 allows 117-byte write payloads,
            // enough for the 109-byte Wi-Fi frame, which does not fit the default 20 bytes.
            mBluetoothGatt.requestMtu(120);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.d(TAG,"onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG,"onReadRemoteRssi");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG,"onMtuChanged-mtu:"+mtu+"-status:"+status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.d(TAG,"onPhyUpdate");
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.d(TAG,"onPhyRead");
        }
    };

    /**
     * Built while the service is created on the main thread, so messages and posted toasts run
     * there. Message 0 is a delayed reconnect and message 1 is disconnect handling.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what){
                case 0:

                    // The connection may have come up during the one-second delay; reconnect only
                    // if it did not.
                    if(!isConnected) {
                        // 尝试重连设备
                        startConnectBle();
                    }

                    break;

                case 1:
                    try {
                        Toast.makeText(BleGattService.this, "投屏器断开连接，请重新连接", Toast.LENGTH_SHORT).show();
                        DsApp app = (DsApp) getApplication();
                        List<Activity> aList = app.getActivityList();
                        // Index 0 is kept and every later activity is finished; exceptions, such
                        // as an application of another type, are swallowed.
                        if (aList.size() > 1) {
                            for (int i = 1; i < aList.size(); i++) {
                                aList.get(i).finish();
                            }
                        }
                    }catch(Exception e){

                    }
                    break;

                default:
                    break;
            }


            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });


    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {

            // Devices without a name are skipped because the filter is a substring match on the
            // name.
            if (device != null) {
                if(!TextUtils.isEmpty(device.getName())){
                    Log.d(TAG, "name:"+device.getName());
                    Log.d(TAG, "mac:"+device.getAddress());
                    if(device.getName().contains(BLE_DEVICE_TAG)){
                        if(!checkBleExist(device)) {
                            // Added before broadcasting so a repeat report of the same address
                            // during this broadcast is seen as a duplicate.
                            bleDevices.add(device);
                            deviceAdd(device);
                        }
                    }

                }
            }

        }

    };

    /**
     * Same filter and de-duplication as leScanCallback, for the ScanCallback API.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {


            if(result.getDevice() != null && !TextUtils.isEmpty(result.getDevice().getName())) {
                Log.d(TAG, "name:" + result.getDevice().getName());
                if (result.getDevice().getName().contains(BLE_DEVICE_TAG)) {
                    if (!checkBleExist(result.getDevice())) {
                        bleDevices.add(result.getDevice());
                        deviceAdd(result.getDevice());
                    }
                }
                super.onScanResult(callbackType, result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // A scan failure clears the discovery flag and broadcasts ACTION_BLE_DISCOVER_END.
            discoverEnd();
        }
    };


    /**
     * Matches by address with a linear search; stored devices with a null address never match.
     */
    private boolean checkBleExist(BluetoothDevice device){
        boolean isExist = false;
        for(BluetoothDevice d : bleDevices){
            if(d.getAddress() != null && d.getAddress().equals(device.getAddress())){
                isExist = true;
                break;
            }
        }
        return isExist;
    }


    /**
     * Number of one-second timer ticks in the current connect attempt; ten ticks means a timeout.
     */
    private int timeOutIndex = 0;

    /**
     * Only logged; no limit is applied to it.
     */
    private int connectTryTimes = 0;

    /**
     * 尝试连接蓝牙设备
     */
    @SuppressLint("NewApi")
    private void startConnectBle(){
        Log.i(TAG,"start connect ble");
        connectTryTimes ++;
        Log.i(TAG,"connectTryTimes = " + connectTryTimes);
        // Any earlier timer is cancelled so only one timeout runs per attempt.
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        if (mBluetoothGatt != null) {
            // The old connection is closed before a new one is made; the field is then overwritten
            // by connectGatt.
            mBluetoothGatt.close();
        }
        timeOutIndex = 0;

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks start one second after scheduling. The tenth tick, about 10 s in, cancels
                // the timer and queues message 0 for one second later, so a retry starts about 11
                // s after the attempt if connectSuccess has not cancelled it.
                timeOutIndex++;
                if(timeOutIndex >= 10){
                    Timer t = timer;
                    if(t != null){
                        t.cancel();
                        timer = null;
                    }
                    mHandler.sendEmptyMessageDelayed(0,1000);
                }
            }
        },1000,1000);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // autoConnect false makes a direct connect attempt; on Android 6.0 and later the
            // transport is forced to LE.
            mBluetoothGatt = bluetoothDevice.connectGatt(this, false, bluetoothGattCallback,BluetoothDevice.TRANSPORT_LE);
        }else {
            mBluetoothGatt = bluetoothDevice.connectGatt(this, false, bluetoothGattCallback);
        }
    }


    /**
     * 停止连接超时计时和待发的重连
     */
    private void stopConnectRetry(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        // Removes a reconnect already queued by the timer, which cancelling the timer alone would
        // leave in place.
        mHandler.removeMessages(0);
    }

    /**
     * The level argument is ignored; text goes only to the debug log.
     */
    private void sendLog(String text,int what){
        Log.d(TAG,text);
    }



    private void sendCmd(byte[] cmd){
        // Nothing is sent before services are discovered. After that the same bytes are written to
        // every characteristic of every service, 100 ms apart, so the caller's thread is blocked
        // for that long.
        if(mServiceList != null && mBluetoothGatt != null){
            for(BluetoothGattService service : mServiceList){
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for(BluetoothGattCharacteristic characteristic : characteristics) {
                    characteristic.setValue(cmd);
                    mBluetoothGatt.writeCharacteristic(characteristic);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    private void checkReceiveMsg(byte[] data){
        StringBuilder stringBuilder = new StringBuilder();
        for(byte b : data){
            stringBuilder.append(getHexString(b)).append(" ");
        }

        Log.d(TAG,"receive:"+stringBuilder.toString());


        // 开头检测
        if(data.length < 5){
            // Five bytes is the smallest frame: marker, direction byte, type byte and a two-byte
            // length.
            return;
        }
        // Only frames starting 0xAA 0x02 are handled; outgoing commands from this class start 0xAA
        // 0x01.
        if(data[0] != (byte)0xAA || data[1] != (byte)0x02){
            return;
        }

        // The length is stored low byte first; byte 4 then byte 3 as hex gives the number, e.g.
        // data[3]=0x0D and data[4]=0x00 give "000d", which is 13.
        String dataSize = getHexString(data[4])+getHexString(data[3]);

        Log.d(TAG,"receive data length s:"+dataSize);

        int dataSizeInt = Integer.parseInt(dataSize,16);

        Log.d(TAG,"receive data length :"+dataSizeInt);

        // 判断长度是否正确
        if(data.length != (dataSizeInt + 5)){
            Log.d(TAG,"receive data length is error");
            return;
        }

        if((byte)0x03 == data[2]){
            // wifi 连接状态返回
            if(!isStartCheckStatus){
                // 没有开始检测wifi的连接状态，忽略此次数据
                Log.d(TAG,"not start check wifi connect status,ignore this msg");
                return;
            }
            // byte of wifi connect status，0代表成功，1代表失败，3代表密码错误
            int connectStatus = data[5];
            // byte of encrypt Type
            int encryptType = data[6];
            Log.d(TAG,"receive wifi connect status :"+connectStatus);
            Log.d(TAG,"receive wifi encryptType :"+encryptType);
            byte[] macByte = new byte[6];
            System.arraycopy(data,7,macByte,0, 6);
            StringBuilder receivedMacHex = new StringBuilder();
            // The MAC is stored reversed, as in connectWifi, so reading backwards gives display
            // order, e.g. bytes 66 55 44 33 22 11 log as "11:22:33:44:55:66".
            for(int i = macByte.length -1 ;i >=0;i--){
                receivedMacHex.append(getHexString(macByte[i])).append(":");
            }
            Log.d(TAG,"receive wifi mac :"+receivedMacHex.toString().substring(0,receivedMacHex.length() - 1));
            // wifi 名为一个可变值
            byte[] wifiNameBytes = new byte[data.length - 13];
            System.arraycopy(data,13,wifiNameBytes,0, wifiNameBytes.length);

            String wifiName = getNulTerminatedString(wifiNameBytes);
            Log.d(TAG,"receive wifi name :"+wifiName);

            Intent intent = null;

            // 校验返回的wifi名字是不是当前想要连接的wifi名字
            if(currentConnectWifiName.equals(wifiName)){
                // 判断状态
                if(connectStatus == 1){
                    intent = new Intent(ACTION_BLE_WIFI_CONNECT_FAIL);
                }
                if(connectStatus == 0){
                    intent = new Intent(ACTION_BLE_WIFI_CONNECT_SUCCESS);
                }
                if(connectStatus == 3){
                    intent = new Intent(ACTION_BLE_WIFI_CONNECT_PW_ERROR);
                }

                // Status values other than 0, 1 and 3 produce no broadcast.
                if(intent != null) {
                    intent.putExtra("status", connectStatus);
                    sendBroadcast(intent);
                }

            }

        }
    }


    /**
     * 发送广播通知有设备被找到
     * @param device
     */
    private void deviceAdd(BluetoothDevice device){
        Intent intent = new Intent(ACTION_BLE_DEVICE_ADD);
        intent.putExtra("bleDevice",device);
        sendBroadcast(intent);
    }

    /**
     * 发送广播通知扫描结束
     */
    private void discoverEnd(){
        isStartDiscover = false;
        Intent intent = new Intent(ACTION_BLE_DISCOVER_END);
        sendBroadcast(intent);
    }

    /**
     * 连接成功，发送广播通知
     */
    private void connectSuccess() {
        // Marks the link ready for Wi-Fi commands and stops the timeout before broadcasting, so no
        // retry fires after success.
        isConnected = true;
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        Intent intent = new Intent(ACTION_BLE_CONNECT_SUCCESS);
        sendBroadcast(intent);
    }



    /**
     * Gives two lowercase hex digits for any byte, e.g. -1 becomes "ff" and 5 becomes "05".
     */
    public static String getHexString(byte b) {
        // 获得低八位有效值
        String h = Integer.toHexString(b & 0xff);
        if(h.length()==1){
            h = "0" + h;
        }

        return h;
    }

    /**
     * Cuts the bytes at the first zero, e.g. 'a','b',0,'c' gives "ab", and decodes them with the
     * platform default charset.
     */
    public static String getNulTerminatedString(byte[] b) {
        // a name that fills all its bytes has no NUL after it
        int length=b.length;
        for(int i = 0;i < b.length;i++){
            if(b[i] == 0){
                length = i;
                break;
            }
        }
        return new String(b,0,length);
    }

}
