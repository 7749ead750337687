/*
 * Builds request URLs for one backend service and forwards each call to a shared HTTPRemote. The
 * constructor fixes the base URL from the service type. Each doHttpByMothed overload compares the
 * method's numeric value with the four REMOTE_ codes and calls the matching HTTPRemote method.
 * Subclasses supply the path and payload, and closeConnection shuts the client down when they are
 * done.
 */
package com.bratara.MTSafe.api;

import com.bratara.MTSafe.datastructure.EnumHttpControlType;
import com.bratara.MTSafe.datastructure.EnumServiceType;

import java.util.Map;

public class RestfulWCFService {

    /**
     * Compared with EnumHttpControlType.getValue(). A value outside 0 to 3 matches no branch, and
     * the call then sends nothing.
     */
    public static final int REMOTE_GET=0;
    public static final int REMOTE_PUT=1;
    public static final int REMOTE_DELETE=2;
    public static final int REMOTE_POST=3;
    /**
     * Requests go to this value plus "/" plus extraUri. An empty extraUri still gives a trailing
     * slash, for example base + "/".
     */
    private String m_serviceUrlString = "";
    /**
     * Every request from this object reuses this one client.
     */
    protected HTTPRemote m_remote = null;
    public RestfulWCFService(EnumServiceType serviceType) {
        m_serviceUrlString = RemoteInfo.getUriByServiceType(serviceType);
        m_remote =new HTTPRemote();
    }
    /**
     * String variant. Only PUT and POST send content as the body; GET and DELETE ignore it. The
     * SID flag and listener pass to HTTPRemote unchanged.
     */
    public void doHttpByMothed(EnumHttpControlType methedType, String extraUri,String content, Boolean isAddSID, HTTPRemote.CallbackListener listener)throws Exception {

        if (methedType.getValue() == REMOTE_GET) {

            m_remote.doGet(this.m_serviceUrlString + "/" + extraUri, isAddSID, listener);
        }
        else if (methedType.getValue() == REMOTE_PUT)
        {

            //PUT方法
            m_remote.doPut(this.m_serviceUrlString + "/" + extraUri, isAddSID, content, listener);
        }
        else if (methedType.getValue() == REMOTE_DELETE)
        {
            m_remote.doDelete(this.m_serviceUrlString + "/" + extraUri, isAddSID, listener);
        }
        else if (methedType.getValue() == REMOTE_POST)
        {

            //post方法，参数放在body中
            m_remote.doPost(this.m_serviceUrlString + "/" + extraUri, isAddSID, content , listener);
        }
    }

    //使用Map来放置参数
    public void doHttpByMothed(EnumHttpControlType methedType,String extraUri,Map<String, String> params,Boolean isAddSID, HTTPRemote.CallbackListener listener) throws Exception {
      if (methedType.getValue() == REMOTE_GET) {

            m_remote.doGet(this.m_serviceUrlString + "/" + extraUri, isAddSID, listener);
        }
        else if (methedType.getValue() == REMOTE_PUT)
        {

            //PUT方法
            m_remote.doPut(this.m_serviceUrlString + "/" + extraUri, isAddSID, params, listener);
        }
        else if (methedType.getValue() == REMOTE_DELETE)
        {

            m_remote.doDelete(this.m_serviceUrlString + "/" + extraUri, isAddSID, params, listener);
        }
        else  if (methedType.getValue() == REMOTE_POST)
        {

            //post方法，参数放在body中
            m_remote.doPost(this.m_serviceUrlString + "/" + extraUri, isAddSID, params , listener);
        }
    }

    /**
     * Same dispatch as the map overload, but mixin takes the place of the service's base URL while
     * the same client is reused.
     */
    public void doHttpByMothed(EnumHttpControlType methodType, String extraUri, Map<String, String> params, Boolean isAddSID, HTTPRemote.CallbackListener listener, String mixin) throws Exception{
        if (methodType.getValue() == REMOTE_GET) {

            m_remote.doGet(mixin + "/" + extraUri, isAddSID, listener);
        }
        else if (methodType.getValue() == REMOTE_PUT)
        {

            //PUT方法
            m_remote.doPut(mixin + "/" + extraUri, isAddSID, params, listener);
        }
        else if (methodType.getValue() == REMOTE_DELETE)
        {

            m_remote.doDelete(mixin + "/" + extraUri, isAddSID, params, listener);
        }
        else  if (methodType.getValue() == REMOTE_POST)
        {

            //post方法，参数放在body中
            m_remote.doPost(mixin + "/" + extraUri, isAddSID, params , listener);
        }
    }

    protected void closeConnection() {
        // When a client exists, its connection manager is shut down, which closes the connections
        // this object's requests used.
        if (m_remote != null) {
            m_remote.getHttpClient().getConnectionManager().shutdown();
        }
    }
}
