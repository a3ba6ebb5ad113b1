/*
 * Defines the JSON messages exchanged with the YY DNS service. UDPRequest serializes a sequence id
 * and a list of names to query. YYDnsResponse parses a reply into a tree: for each queried name a
 * YYDnsResult, for each ISP label in it a YYDnsIspDataEntry, and for each of that entry's records
 * a YYDnsDataEntry. Each level's parse calls the next level's parse. Any missing or mistyped field
 * at any depth makes the top-level parse return false.
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YYDnsProto {    
    
    // UDP发送格式：
    // { "seq_id": 22819142250, "dns_name": [ "www.baidu.com", "www.qq.com", "www.163.com", "www.tencent.com" ] }
    public static class UDPRequest{
        public long mSeqId;
        public ArrayList<String> mDnsArray;
        /**
         * The caller's list itself is kept, not copied, so later changes to it show up in
         * Serialize. The list allocated first is discarded.
         */
        public UDPRequest(long seqId, ArrayList<String> dnsArray){
            mDnsArray = new ArrayList<String>();
            mSeqId = seqId;
            mDnsArray = dnsArray;           
        }           
        /**
         * Always writes seq_id and writes dns_name only when the list is non-empty. Returns null
         * if the JSON cannot be built. The bytes use the platform default charset.
         */
        public byte[] Serialize(){
            JSONObject json = new JSONObject();
            try {            
                json.put("seq_id", mSeqId);
                if (mDnsArray.size() > 0) {
                    JSONArray jsonArray = new JSONArray();
                    for (String dns : mDnsArray){
                        jsonArray.put(dns);
                    }
                    json.put("dns_name", jsonArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json.toString().getBytes();
        }
    };
    
    //json中可能是
    //{
    //    "seq_id": 22819142250,
    //    "result_set": {},
    //    "status": 500,
    //    "user_ip": "203.0.113.27",
    //    "user_isp": "unknown"
    //}
    public static class YYDnsResponse {
        public long mSeqId = -1;
        public int mStatus;    //0表示正确返回
        public String muser_ip = null;
        public String muser_isp = null;
        public HashMap<String, YYDnsResult> mDns2Results = new HashMap<String, YYDnsResult>();    
        
        /**
         * Fills this object from reply text. All of seq_id, status, user_ip, user_isp and
         * result_set are required, as is every nested field read by the child parsers. On any
         * failure it returns false, and fields already assigned together with results already
         * added stay in place. Repeated calls add to the same mDns2Results map.
         */
        public boolean parse(String json){
            try {
                JSONObject root = new JSONObject(json);
                JSONObject resultObj;
                
                mSeqId = root.getLong("seq_id");
                mStatus = root.getInt("status");
                muser_ip = root.getString("user_ip");
                muser_isp = root.getString("user_isp");
                
                resultObj = root.getJSONObject("result_set");
                Iterator<String> iter = resultObj.keys();

                // Each key of result_set is a queried name whose value is parsed into a
                // YYDnsResult. A single bad entry fails the whole response.
                while (iter.hasNext()) {
                    String dnsString = iter.next();
                    JSONObject dnsResultJson = resultObj.getJSONObject(dnsString);
                    YYDnsResult  dnsResult = new YYDnsResult();
                    dnsResult.parse(dnsResultJson);
                    mDns2Results.put(dnsString, dnsResult);
                }
                return true;
            } catch (JSONException jsonException) {
                Log.i("smartdns", "YYDnsResponse parse error!!, json exception="+jsonException.toString());
                jsonException.printStackTrace();
                return false;
            } catch (Exception e) {
                Log.i("smartdns", "YYDnsResponse parse error!!, exception="+e.toString());
                e.printStackTrace();                
                return false;
            }
        }
    }
    
    //在json中可能是
    //      "status": 0,
    //      "data": {
    //          "电信": [
    //                 { "rtype":0,
    //                   "data":"203.0.113.56",
    //                   "ttl":86827557,
    //                   "weight":10}       
    //          ]
    //       },
    public static class YYDnsResult{
        public int mStatus = 0;
        public HashMap<String, YYDnsIspDataEntry> mIsp2Datas = new HashMap<String, YYDnsIspDataEntry>();    
        
        /**
         * Throws JSONException when status or data is missing or mistyped. YYDnsResponse.parse
         * catches it.
         */
        public void parse(JSONObject json)throws JSONException {
            JSONObject datas;
            JSONArray datsaArray;
                        
            mStatus = json.getInt("status");
            
            datas = json.getJSONObject("data");
            Iterator<String> iter = datas.keys();
            
            // Each key of data is an ISP label whose value must be a JSON array of records.
            while (iter.hasNext()){
                String isp = iter.next();
                datsaArray = datas.getJSONArray(isp);
                YYDnsIspDataEntry  ispData = new YYDnsIspDataEntry();
                ispData.parse(datsaArray);
                mIsp2Datas.put(isp, ispData);
            }
        }
    }    
    
    public static class YYDnsIspDataEntry{
        public ArrayList<YYDnsDataEntry> mdatas = new ArrayList<YYDnsDataEntry>();
        
        /**
         * Parses the records in array order. An element that is not an object, or that lacks a
         * field, throws and stops the loop.
         */
        public void parse(JSONArray jsonArray)throws JSONException{
            JSONObject dnsInfo;
            for (int i=0; i<jsonArray.length(); ++i){
                YYDnsDataEntry dataEntry = new YYDnsDataEntry();
                dnsInfo  = jsonArray.getJSONObject(i);
                dataEntry.parse(dnsInfo);
                mdatas.add(dataEntry);
            }
        }        
    }
    
    public static class YYDnsDataEntry{        
        public int mReqType = 0;
        public String mIp = null;
        public long ttl = 0;
        public int weight = 0;
        
        /**
         * All four keys are required. ttl is read as a long because the values can exceed the int
         * range.
         */
        public void parse(JSONObject json) throws JSONException{
            mReqType = json.getInt("rtype");            
            mIp = json.getString("data");            
            ttl = json.getLong("ttl");
            weight = json.getInt("weight");
        }
    };    
}
