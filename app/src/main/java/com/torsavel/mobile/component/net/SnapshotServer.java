/*
 * Runs a NanoHTTPD server on the snapshot port that accepts posted snapshots only from the device
 * IP in DeviceManager.selectedIp and only with the expected sessionid header. The body is parsed,
 * and the image text and numeric id are cut out of it by marker strings. Both go to the listener
 * if one is set, and other methods get a refusal message.
 */
package com.torsavel.mobile.component.net;

import android.text.TextUtils;

import com.torsavel.mobile.common.DeviceManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class SnapshotServer extends NanoHTTPD {

    static {
        mimeTypes();
    }
      
    public SnapshotServer() {
		super(UdpService.HTTP_SNAPSHOT_PORT);
	}
    /**
     * Receives snapshot data posted to the server.
     */
    public interface SnapshotListener{
    	public void onSnapshot(int snapId, String jpgData);
    }
    
	String serverName = "SnapshotWebServer";
	SnapshotListener listener;
	
    @Override
    public Response serve(IHTTPSession session) {
        if (Method.POST.equals(session.getMethod())) {
        	
        	Map<String, String> files = new HashMap<String, String>();  
        	Map<String, String> headers = session.getHeaders();
        	String clientIp = headers.get("http-client-ip");
        	String sessionId = headers.get("sessionid");
        	
        	// If the client IP header is missing, the equals check fails and the request is
        	// refused.
        	if(!DeviceManager.selectedIp.equals(clientIp) || !"respone_snap".equals(sessionId)){
        		return newFixedLengthResponse("Sorry, ip illegal or sessionid is wrong !");
        	}
        	
        	try {
        		session.parseBody(files);
        		String data = files.get("postData");
        		
        		if(!TextUtils.isEmpty(data)){
        			// Image data sits between byteStart and byteEnd; the id follows snapId
        			String[] parts = data.split("byteStart");
        			parts = parts[1].split("byteEnd");
        			String jpgData = parts[0];
        			
        			// Example: the data xbyteStartABCbyteEndsnapId7 gives jpgData ABC and snapId
        			// 7.
        			int snapId = Integer.valueOf(data.split("snapId")[1]);
        			
        			if(listener != null){
        				listener.onSnapshot(snapId, jpgData);
        			}
        		}
        		
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        	} catch (ResponseException re) {
        		re.printStackTrace();
        	} 
        	
        	// Parse errors are only printed, so this success reply is sent either way.
        	return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "Post Success!");
        }else{
        	return newFixedLengthResponse("Sorry, only response the POST method!");
        }
    }
}
