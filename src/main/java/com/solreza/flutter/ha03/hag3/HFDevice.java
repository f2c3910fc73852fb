/*
 * Wraps native library calls for one device. Each method passes deviceID as the first argument of
 * an NDKHelper call and returns the native int unchanged, so the field must be set before any
 * method is used. HFNativeBridge sets the ID, calls allocateDevice at once, routes its channel
 * calls to the matching methods, and calls freeDevice after dropping the device from its map.
 * pullData and dump are the only methods that reshape native output: the first gathers queued
 * frames into a list, the second turns a JSON dump into a map.
 */
package com.solreza.flutter.ha03.hag3;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.kxwxm.ear_magic.NDKHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * HFDevice
 * 管理 HFDevice 的类
 *
 */


public class HFDevice {

    //设备ID
    public String deviceID;

    public int allocateDevice(){
        return NDKHelper.HFAllocateDevice(deviceID);
    }
    //拉取帧数据，返回：byte数组形式的帧数据
    public List<byte[]> pullData(){
        // The count comes from HFKGetQueueSize, and indexes 0 to count-1 are then fetched one by
        // one. With a count of 3 and a null at index 1, the list holds two frames, so its length
        // can be below the count. A count of zero or less gives an empty list.
        int size =  NDKHelper.HFKGetQueueSize(deviceID);
        List r = new ArrayList<byte[]>();
        for(int i = 0;i<size;i++){
            byte[] b =  NDKHelper.HFGetQueueData(deviceID,i);
            if(null!=b) {
                r.add(b);
            }
        }
        return r;
    }
    //ble连接
    public int connectParse(byte[] b){
        return NDKHelper.HFConnectParse(deviceID,b);
    }
    //profile 读取
    public int profileRead(){
        return NDKHelper.HFProfileRead(deviceID);
    }
    //profile 解析
    public int profileParse(byte[] b){
        return NDKHelper.HFProfileParse(deviceID,b);
    }
    //供平台获取某个ble设备当前的状态
    public Map dump(){
        String j =  NDKHelper.HFDumpDevice(deviceID);
        // Starts from fastjson's default parser features and clears UseBigDecimal, so fractional
        // numbers in the dump come back as Double instead of BigDecimal. The Flutter standard
        // codec that carries this map back can encode Double but not BigDecimal.
        int feature = JSON.DEFAULT_PARSER_FEATURE;
        feature &= ~Feature.UseBigDecimal.getMask();
        // The result is a JSONObject, which implements Map, so it is returned as it is.
        Map r = JSON.parseObject(j,JSONObject.class, feature);
        return r;
    }
    //恢复默认参数
    public int reset(String name){
       return NDKHelper.HFReset(deviceID,name);
    }

    public int fullTest(String name){
        return NDKHelper.HFFullTest(deviceID,name);
    }

    /**
     * The bridge removes the device from its map before calling this, so the channel cannot reach
     * this object again.
     */
    public int freeDevice(){
        return NDKHelper.HFFreeDevice(deviceID);
    }
    public int parseBLENotify(byte[] data){
        return NDKHelper.HFParseBLENotify(deviceID,data);
    }
    public int setVolume(int v){
        return NDKHelper.HFSetVolume(deviceID,v);
    }
    public int setMute(int p){
        return NDKHelper.HFSetMute(deviceID,p);
    }
    public int setENR(int v){
        return NDKHelper.HFSetENR(deviceID,v);
    }
    public int setEPD(double v){
        return NDKHelper.HFSetEPD(deviceID,v);
    }
    public int setISS(int p){
        return NDKHelper.HFSetISS(deviceID,p);
    }
    public int setWindLevel(int p){
        return NDKHelper.HFSetWindLevel(deviceID,p);
    }
    /**
     * Arguments go to HFSetTune in order; the bridge fills eq1 to eq6 from the keys a to f.
     */
    public int setTune(int index,
                       int eq1,
                       int eq2,
                       int eq3,
                       int eq4,
                       int eq5,
                       int eq6
    ){
        return NDKHelper.HFSetTune(deviceID,index,eq1,eq2,eq3,eq4,eq5,eq6);
    }
    /**
     * The bridge maps the keys a to e onto frequency, value, duration, vol and eq1. setAutoFitAll
     * takes the same arguments for HFAutoFitAll.
     */
    public int setAutoFit(int index,
                          int frequency,
                          int value,
                          int duration,
                          int vol ,
                          int eq1){
        return NDKHelper.HFAutoFit(deviceID,index,frequency,value,duration,vol,eq1);
    }
    public int setAutoFitAll(int index,
                             int frequency,
                             int value,
                             int duration,
                             int vol ,
                             int eq1){

        return NDKHelper.HFAutoFitAll(deviceID,index,frequency,value,duration,vol,eq1);
    }
    /**
     * The bridge fills e1 to e9 from the keys a to i. setAutoFitCustomAll takes the same list for
     * HFAutoFitCustomAll.
     */
    public int setAutoFitCustom(
            int index,
            int e1,
            int e2,
            int e3,
            int e4,
            int e5,
            int e6,
            int e7,
            int e8,
            int e9
    ){
        return NDKHelper.HFAutoFitCustom(deviceID,index,e1,e2,e3,e4,e5,e6,e7,e8,e9);
    }
    public int setAutoFitCustomAll(
            int index,
            int e1,
            int e2,
            int e3,
            int e4,
            int e5,
            int e6,
            int e7,
            int e8,
            int e9
    ){
        return NDKHelper.HFAutoFitCustomAll(deviceID,index,e1,e2,e3,e4,e5,e6,e7,e8,e9);
    }

    public int getConnStepPackageSize(){
        return NDKHelper.HFGetConnStepPackageSize(deviceID);
    }
    public int setCurrentProgramIndex(int params){
        return NDKHelper.HFSetCurrentProgramIndex(deviceID,params);
    }

    public int tuneActive(){
        return NDKHelper.HFTuneActive(deviceID);
    }

    public int tune(int frequency,int db,int duration){
        return NDKHelper.HFTune(deviceID,frequency,db,duration);
    }

    public int switchProgram(int params){
        return NDKHelper.HFSwitchProgram(deviceID,params);
    }

    public int getQueueSize(){
        return NDKHelper.HFGetQueueSize(deviceID);
    }

    public int noticeCurrentProgram(int params){
        return NDKHelper.HFNoticeCurrentProgram(deviceID,params);
    }

    public int alertTunePlay(){
        return NDKHelper.HFAlertTunePlay(deviceID);
    }

};
