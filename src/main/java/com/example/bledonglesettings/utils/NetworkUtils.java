/*
 * Static helpers around the platform Wi-Fi, connectivity and location services. They read scan
 * results and saved network configurations, work out the current IP, gateway, SSID and BSSID,
 * check connection and location state, and join or leave a network. The connect path runs
 * getExistWifiConfig, removeWifiConfig and createWifiConfig to settle on a configuration, adds
 * that configuration when it has no network id, then tries connectWifiByReflectMethod and falls
 * back to enableNetwork. Saved configurations store SSIDs wrapped in double quotes, so each SSID
 * lookup and each new configuration adds quotes around the plain name. Many methods return false,
 * null, an empty value or a default string when given a null context.
 */
package com.example.bledonglesettings.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkUtils {
    /**
     * Substring matched against SSIDs with contains; WifiListDialog uses it to keep or drop access
     * points depending on its filterFlag.
     */
    public static final String AP_NAME_TAG = "HAGiBiS";

    /**
     * Encryption type codes used by connectWifi and createWifiConfig. getSecurity maps scan
     * capabilities onto them.
     */
    public static final int SECURITY_NONE = -1;//加密类型-1
    public static final int SECURITY_WEP = 1;//加密类型1
    public static final int SECURITY_PSK = 2;//加密类型2
    public static final int SECURITY_EAP = 3;//加密类型3

    /**
     * 获取所有已连接wifi列表
     *
     * @param context 上下文
     * @return wifi列表
     */
    public static List<WifiConfiguration> getWifiList(Context context) {
        // Returns the system's saved network configurations, not scan results; requires a non-null
        // context.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConfiguredNetworks();
    }

    /**
     * 获取所有搜索到的wifi列表
     *
     * @param context 上下文
     * @return wifi列表
     */
    public static List<ScanResult> getAllWifiList(Context context) {
        // Always returns a list, which is empty when context is null or no results exist.
        List<ScanResult> scanResults = new ArrayList<>();
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> wifiList = wifiManager.getScanResults();
            if (wifiList != null && wifiList.size() > 0) {
                HashMap<String, Integer> signalStrength = new HashMap<String, Integer>();
                for (int i = 0; i < wifiList.size(); i++) {
                    ScanResult scanResult = wifiList.get(i);
                    // Entries with an empty SSID are skipped, so hidden networks never appear in
                    // the result.
                    if (scanResult.SSID.isEmpty()) {
                        //忽略隐藏wifi
                    } else {
                        // De-duplicates on SSID plus capabilities and keeps the first entry in
                        // scan order. Two entries for SSID Home with the same capabilities string
                        // collapse to one, while Home with a PSK string and Home with a WEP string
                        // both stay.
                        String key = scanResult.SSID + " " + scanResult.capabilities;
                        if (!signalStrength.containsKey(key)) {
                            signalStrength.put(key, i);
                            scanResults.add(scanResult);
                        }
                    }
                }
            }
        }
        return scanResults;
    }

    /**
     * Checks for WEP, then PSK, then EAP, and the first marker found wins. For capabilities
     * [WPA2-PSK-CCMP][ESS] the result is SECURITY_PSK; a string with none of the three, such as
     * [ESS], gives SECURITY_NONE.
     */
    public static int getSecurity(ScanResult scanResult) {
        if (scanResult.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (scanResult.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (scanResult.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    /**
     * 获取网关地址
     *
     * @param context 上下文
     * @return 网关地址
     */
    public static String getGatewayIP(Context context) {
        Log.d("DongleSetting", "getGatewayIP 1 ");

        // Stays empty, and is returned as is, when context is null or getWifiIp yields no usable
        // address.
        String strResult = "";

        if (context == null) {
            Log.d("DongleSetting", "getGatewayIP 2 ");
        } else {
            Log.d("DongleSetting", "getGatewayIP 3");
            String ip = getWifiIp(context);
            Log.d("DongleSetting", "getGatewayIP 4 ");
            if (ip != null) {
                if (ip.length() > 2) {
                    if (ip.contains(".")) {
                        int nPos = ip.lastIndexOf(".");
                        strResult = ip.substring(0, nPos);
                        strResult = strResult + ".1";
                        System.out.println("gatewayIP = " + strResult);
                    }
                }
            }

            Log.d("DongleSetting", "getGatewayIP 5 =" + strResult);
        }

        return strResult;
    }

    /**
     * 获取wifi ip地址
     *
     * @param context 上下文
     * @return ip地址
     */
    public static String getWifiIp(Context context) {
        // Returns null when context is null, Wi-Fi is off, there is no connection info, the
        // address is zero, or the dotted form starts with 0.
        if (context == null) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            // Wifi is not available
            return null;
        }

        WifiInfo wi = wifiManager.getConnectionInfo();
        if (wi == null) {
            return null;
        }

        int ipAdd = wi.getIpAddress();
        if (ipAdd == 0) {
            return null;
        }

        String ip = intToIp(ipAdd);
        if (ip == null) {
            return null;
        }
        // Rejects any dotted form whose first octet begins with 0, such as 0.0.0.5.
        if (ip.startsWith("0")) {
            return null;
        }
        return ip;
    }

    /**
     * 把int型的内部IP地址转换成字符串ip,如192.168.1.101
     *
     * @param i 内部ip
     * @return ip
     */
    public static String intToIp(int i) {
        // Reads the lowest byte as the first octet: 0x6501A8C0 gives C0=192, A8=168, 01=1, 65=101,
        // which is 192.168.1.101. Masking each shift with 0xFF keeps the sign bits of a negative
        // int out of the top octet.
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * True if any network from getAllNetworks is a Wi-Fi network that is connected or connecting;
     * the loop does not stop at the first match.
     */
    @SuppressLint("NewApi")
    private static boolean isWifiConnect21(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                if (network != null) {
                    NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnectedOrConnecting()) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks only at the active network, so it reports false while another network type is active.
     */
    private static boolean isWifiConnectBelow21(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            if (activeInfo != null) {
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI && activeInfo.isConnectedOrConnecting()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Asks for the Wi-Fi NetworkInfo directly, whichever network is active; returns false for a
     * null context or missing info.
     */
    public static boolean isWifiConnect(Context context) {
        boolean result = false;
        if (context == null)
            return result;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                result = wifiInfo.isConnectedOrConnecting();
            }
        }

        return result;
    }

    /**
     * Requires a non-null context.
     */
    public static boolean getWifiEnable(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        assert wifiManager != null;

        return wifiManager.isWifiEnabled();
    }

    /**
     * 获取当前ssid
     */
    public static String getCurrentSSID(Context context) {
        // Returns unknown id unless the active network is Wi-Fi, available, connected, and in the
        // CONNECTED detailed state.
        String result = "unknown id";
        if (null != context) {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (null != networkInfo && networkInfo.isAvailable() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected() && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    // The extra-info route is taken on API 27 and on API 29 and up; API 26 and
                    // below and API 28 read WifiInfo instead.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
                        if (networkInfo.getExtraInfo() != null)
                            result = networkInfo.getExtraInfo().replace("\"", "");
                    } else {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (null != wifiManager) {
                            WifiInfo info = wifiManager.getConnectionInfo();
                            // Before KitKat the SSID is returned as WifiInfo gives it; from KitKat
                            // on, double quotes are removed, so "Home" becomes Home.
                            if (null != info)
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                                    result = info.getSSID();
                                else
                                    result = info.getSSID().replace("\"", "");
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True if either the GPS or the network location provider is enabled; false for a null
     * context.
     */
    public static boolean isLocServiceEnable(Context context) {
        boolean flag = false;

        if (context != null) {
            LocationManager locationManager
                    = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gps || network) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * 判断WIFI是否存在
     */
    public static WifiConfiguration findExistWifiConfig(Context context, String SSID) {
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
            if (existingConfigs == null) {
                return null;
            }
            for (WifiConfiguration existingConfig : existingConfigs) {
                // Saved SSIDs carry double quotes, so plain Home is compared as "Home". The first
                // match is returned, or null if none matches.
                if (existingConfig.SSID != null && existingConfig.SSID.equals("\"" + SSID + "\"")) {
                    return existingConfig;
                }
            }
        }
        return null;
    }

    /**
     * Returns false without calling the system when either argument is null; otherwise returns the
     * result of removeNetwork for the configuration's network id.
     */
    public static boolean removeWifiConfig(Context context, WifiConfiguration existWifiConfig) {
        WifiManager wifiManager = null;
        boolean isSuccess = false;

        if (context != null && existWifiConfig != null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            isSuccess = wifiManager.removeNetwork(existWifiConfig.networkId);
            Log.d("DongleSetting", "remove " + existWifiConfig.SSID + " wificonfig = " + isSuccess);

        }

        return isSuccess;
    }

    /**
     * 获取指定SSID的wifi配置信息
     */
    public static WifiConfiguration getExistWifiConfig(Context context, String SSID) {
        // Same lookup as findExistWifiConfig, but it also skips null entries; it requires a
        // non-null context.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
            if (existingConfigs == null) {
                return null;
            }
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig != null) {
                    if (existingConfig.SSID != null) {
                        if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                            return existingConfig;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * 生成配置信息
     */
    private static WifiConfiguration createWifiConfig(Context context, String SSID, String password, int type) {
        // 配置 配置信息
        WifiConfiguration newWifiCfg = new WifiConfiguration();
        // Starts from empty algorithm, cipher, key-management and protocol sets, so only the bits
        // set below apply.
        newWifiCfg.allowedAuthAlgorithms.clear();
        newWifiCfg.allowedGroupCiphers.clear();
        newWifiCfg.allowedKeyManagement.clear();
        newWifiCfg.allowedPairwiseCiphers.clear();
        newWifiCfg.allowedProtocols.clear();
        newWifiCfg.SSID = "\"" + SSID + "\"";

        // SECURITY_NONE allows no key management. A type other than the three handled, such as
        // SECURITY_EAP, leaves every set empty.
        if (type == SECURITY_NONE) {
            newWifiCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == SECURITY_WEP) {
            newWifiCfg.hiddenSSID = true;
            // The WEP key is stored quoted in slot 0, which wepTxKeyIndex selects below.
            newWifiCfg.wepKeys[0] = "\"" + password + "\"";
            newWifiCfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            newWifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            newWifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            newWifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            newWifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            newWifiCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            newWifiCfg.wepTxKeyIndex = 0;
        } else if (type == SECURITY_PSK) {
            // The passphrase is stored in quotes, as the system expects for a text key.
            newWifiCfg.preSharedKey = "\"" + password + "\"";
            newWifiCfg.hiddenSSID = true;
            newWifiCfg.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            newWifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            newWifiCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            newWifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            newWifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            newWifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            newWifiCfg.status = WifiConfiguration.Status.ENABLED;
        }

        // Every configuration built here gets priority 10000, whatever its type.
        newWifiCfg.priority = 10000;

        return newWifiCfg;
    }

    public static void disconnectWifi(Context context) {
        WifiManager wifiManager = null;

        if (context == null) {
            // With a null context only a log line is written.
            Log.d("DongleSetting", "context is null");
        } else {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null)
                wifiManager.disconnect();
        }

    }

    public interface OnWifiConnectStateListener {
        void onPwError();
    }

    /**
     * 连接WIFI
     *
     * @point 如果原先已存在连接信息则先删除原有信息
     * @point 创建新的连接信息
     * @point 使用反射连接指定ID的网络，反射不可用时使用enableNetwork(id, true)
     */
    public static void connectWifi(Context context, String SSID,
                                   String password, int type) {
        WifiManager wifiManager = null;
        WifiConfiguration tmpWifiCfg = null;
        boolean isSuccess = false;

        if (context == null) {
            Log.d("DongleSetting", "context is null");
        } else {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Log.d("DongleSetting", "start connect dongle device ap,ssid = " + SSID + ",encrypt type = " + type);
            // A saved configuration for this SSID is removed and rebuilt, so that the new password
            // and type take effect.
            tmpWifiCfg = getExistWifiConfig(context, SSID);

            if (tmpWifiCfg == null) {
                Log.d("DongleSetting", "WifiConfiguration is not exist,create a new one");
                tmpWifiCfg = createWifiConfig(context, SSID, password, type);

            } else {
                Log.d("DongleSetting", "WifiConfiguration is exist");
                isSuccess = removeWifiConfig(context, tmpWifiCfg);

                // If removal fails, the existing configuration is kept with its own network id and
                // stored credentials, and the password and type passed in are not applied.
                if (isSuccess) {
                    Log.d("DongleSetting", "removeWifiConfig success,this wificonfig is create by this app");
                    tmpWifiCfg = createWifiConfig(context, SSID, password, type);
                } else {
                    Log.d("DongleSetting", "removeWifiConfig fail，this wificonfig is not create by this app");
                }
            }

            // A freshly built configuration has networkId -1 until addNetwork registers it and
            // returns the id.
            int netId = tmpWifiCfg.networkId;
            if (netId == -1) {
                Log.d("DongleSetting", "netId is -1,to add network");
                // addNetwork returns -1 on failure, and that value then goes into the connect
                // calls unchanged.
                netId = wifiManager.addNetwork(tmpWifiCfg);
            }

            Log.d("DongleSetting", "netId = " + netId);

            // connectWifiByReflectMethod has already performed the connect when it returns a
            // method. Only a null return leads to enableNetwork, whose true argument also disables
            // the other saved networks.
            Method connect = connectWifiByReflectMethod(context, netId);
            if (connect == null) {
                Log.d("DongleSetting", "reflect method is null,use open api enableNetwork");
                //连接给定的配置好的network
                isSuccess = wifiManager.enableNetwork(netId, true);
                Log.d("DongleSetting", "isSuccess = " + isSuccess);
            } else {
                Log.d("DongleSetting", "reflect method is not null,use system hide apiconnect");
            }

            //测试设置优先级是否生效
            Log.d("DongleSetting", "wifconfig priority = " + tmpWifiCfg.priority);
        }

    }

    /**
     * Reconnects to a saved network by SSID. It disconnects first, adds the configuration if it
     * has no id, connects by reflection or enableNetwork, then calls reconnect. It does nothing
     * when no saved configuration matches.
     */
    public static void connectPreWifi(Context context, String ssid) {
        if (context != null) {
            WifiConfiguration wifiCfg = getExistWifiConfig(context, ssid);

            if (wifiCfg != null) {
                int netId = wifiCfg.networkId;
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.disconnect();
                if (netId == -1) {
                    netId = wifiManager.addNetwork(wifiCfg);
                }

                Method connect = connectWifiByReflectMethod(context, netId);
                if (connect == null) {
                    //连接给定的配置好的network
                    wifiManager.enableNetwork(netId, true);
                }

                wifiManager.reconnect();
            }
        }
    }

    /**
     * 通过反射使用hide属性连接指定ID的网络，调用失败时返回null
     */
    private static Method connectWifiByReflectMethod(Context context, int netId) {
        // Searches WifiManager's declared methods for a given name whose first parameter is an
        // int; if several match, the last one in the array wins.
        Method connectMethod = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // On API 17 and up the method is connect, invoked with the network id and null. API 16
        // tries nothing, API 14 and 15 use connectNetwork with the id alone, and older levels also
        // return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Method[] methods = wifiManager.getClass().getDeclaredMethods();

            for (Method methodSub : methods) {
                if ("connect".equalsIgnoreCase(methodSub.getName())) {
                    Class<?>[] types = methodSub.getParameterTypes();
                    if (types != null && types.length > 0) {
                        if ("int".equalsIgnoreCase(types[0].getName())) {
                            connectMethod = methodSub;
                        }
                    }
                }
            }

            if (connectMethod != null) {
                try {
                    connectMethod.invoke(wifiManager, netId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed invoke returns null, so the caller falls back to enableNetwork; the
                    // same happens when no matching method exists.
                    return null;
                }
            }
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                // 不使用反射
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Method[] methods = wifiManager.getClass().getDeclaredMethods();

                for (Method methodSub : methods) {
                    if ("connectNetwork".equalsIgnoreCase(methodSub.getName())) {
                        Class<?>[] types = methodSub.getParameterTypes();
                        if (types != null && types.length > 0) {
                            if ("int".equalsIgnoreCase(types[0].getName())) {
                                connectMethod = methodSub;
                            }
                        }
                    }
                }

                if (connectMethod != null) {
                    try {
                        connectMethod.invoke(wifiManager, netId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }

        return connectMethod;
    }

    /**
     * 获得当前连接的wifi的mac地址
     */
    public static String getConnectedWifiMacAddress(Context context) {
        // Returns the connected BSSID only when it also appears in the current scan results;
        // otherwise this preset string is returned. Requires a non-null context.
        String bssId = "00:00:00:00:00:00";
        WifiInfo info;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (null != wifiManager) {
            List<ScanResult> wifiList = wifiManager.getScanResults();
            info = wifiManager.getConnectionInfo();
            if (wifiList != null && null != info) {
                for (int i = 0; i < wifiList.size(); i++) {
                    ScanResult result = wifiList.get(i);
                    //如果获取到的BSSID不为空，则进行比较
                    if (null != info.getBSSID() && info.getBSSID().equals(result.BSSID)) {
                        bssId = result.BSSID;
                    }
                }
            }

        }
        return bssId;
    }
}
