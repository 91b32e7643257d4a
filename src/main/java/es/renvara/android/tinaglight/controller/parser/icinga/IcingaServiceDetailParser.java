/*
 * Fetches the extended status of one service on one host as JSON from the Icinga CGI and writes it
 * into the Service object given at construction. parse() requests extinfo with type=2 and both
 * encoded names, joins the body and reads extinfo.service_info. copyDetailInfo fills a new
 * StateInfo and copyComments builds the comment list before anything on the service changes. Any
 * protocol, I/O or JSON error is logged and rethrown as NoNagiosRespond.
 */
package es.renvara.android.tinaglight.controller.parser.icinga;

import android.util.Log;

import es.renvara.android.tinaglight.controller.parser.nagios.ParsingProgressListener;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.Comment;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.StateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IcingaServiceDetailParser extends IcingaParser {
    /**
     * The host is used only for its name in the request URL; all results go onto service.
     */
    private Host host;
    private Service service;
    
    public IcingaServiceDetailParser(final NagiosAccount account,final boolean ignoreCertificate, final Host host, final Service service) {
        super(account, ignoreCertificate);
        this.host = host;
        this.service = service;
    }
    
    
    /**
     * Returns an empty list when the comments key is absent. There is no per-element catch here,
     * unlike the host detail parser. One element that is not an object throws JSONException,
     * parse() reports NoNagiosRespond, and the service keeps its earlier comments and state.
     */
    protected ArrayList<Comment> copyComments(JSONObject json) throws JSONException {
        ArrayList<Comment> commentList = new ArrayList<Comment>();
        if (json.has("comments")) {
            JSONArray jscomments = json.getJSONArray("comments");
            for (int ctr = 0; ctr < jscomments.length(); ctr++) {
                JSONObject jsc = jscomments.getJSONObject(ctr);
                Comment comment = new Comment();
                comment.setEntryTime(jsc.optString("entry_time"));
                comment.setAuthor(jsc.optString("author"));
                comment.setComment(jsc.optString("comment"));
                comment.setCommentID(jsc.optString("comment_id"));
                comment.setPersistent(jsc.optString("persistent"));
                comment.setType(jsc.optString("comment_type"));
                comment.setExpires(jsc.optString("expires"));
                commentList.add(comment);
            }
        }
        
        return commentList;
    }
    
    /**
     * Text fields use optString(key, null), so missing keys become null. Flags use optBoolean, so
     * missing keys read as false. Flapping, downtime and obsessing come from the service-specific
     * keys.
     */
    protected void copyDetailInfo(JSONObject json, StateInfo detailInfo) throws JSONException {
        
        // The service's status text goes through setHostStatus, the same setter the host detail
        // parser uses.
        detailInfo.setHostStatus(json.optString("status",null));
        detailInfo.setStatusInformation(json.optString("status_information",null));
        detailInfo.setPerformanceData(json.optString("performance_data",null));
        detailInfo.setCurrentAttempt(json.optString("current_attempt",null));
        detailInfo.setLastCheckTime(json.optString("last_check_time",null));
        
        detailInfo.setCheckType(json.optString("check_type",null));
        detailInfo.setCheckLatency(json.optString("check_latency",null));
        detailInfo.setNextCheck(json.optString("next_scheduled_active_check",null));
        detailInfo.setLastStateChange(json.optString("last_state_change",null));
        detailInfo.setLastNotification(json.optString("last_notification",null));
        detailInfo.setFlapping(json.optString("service_is_flapping",null));
        detailInfo.setScheduledDowntime(json.optString("service_in_scheduled_downtime",null));
        
        detailInfo.setLastUpdate(json.optString("last_update",null));
        
        detailInfo.setActiveChecks(json.optBoolean("active_checks_enabled"));
        detailInfo.setPassiveChecks(json.optBoolean("passive_checks_enabled"));
        detailInfo.setObsessing(json.optBoolean("obsess_over_service"));
        detailInfo.setNotifications(json.optBoolean("notifications_enabled"));
        detailInfo.setEventHandler(json.optBoolean("event_handler_enabled"));
        detailInfo.setFlapDetection(json.optBoolean("flap_detection_enabled"));
        
    }
    
    @Override
    public void parse(ParsingProgressListener listener) throws NagiosException {
        StateInfo detailInfo = new StateInfo();
        try {
            // Each name is URL-encoded on its own, so a service named Disk /var becomes
            // Disk+%2Fvar. An encoding failure is an IOException and ends in NoNagiosRespond.
            String url = "/cgi-bin/extinfo.cgi?type=2&host=" + URLEncoder.encode(host.getName(), "utf-8") + "&service="+URLEncoder.encode(service.getName(), "utf-8")+"&jsonoutput"; 
            Log.d("TiNag", "IcingaDetailDetailParser::parse() " +url);
            HttpEntity entity = makeRequestGET(url);
            StringBuffer sb = new StringBuffer();
            // With no entity the method returns normally and the service is left as it was.
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = null;
                // Lines are joined without separators, which does not matter because line breaks
                // in JSON are only whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                Log.d("TiNag", "IcingaDetailDetailParser::parse() " + sb.toString());
                // Without the service_info object a JSONException is thrown.
                JSONObject serviceInfo = new JSONObject(sb.toString()).getJSONObject("extinfo").getJSONObject("service_info");
                copyDetailInfo(serviceInfo,detailInfo);
                service.setCommentList(copyComments(serviceInfo));
                // Both acknowledge flags are set to true for every service parsed here, whatever
                // its status.
                service.setCanBeAcknowledged(true);
                service.setCanBeUnAcknowledged(true);
                service.setStateInfo(detailInfo);
            }
        } catch (ClientProtocolException e) {
            Log.e("TiNag", "IcingaDetailDetailParser::parse()", e);
            throw new NoNagiosRespond();
        } catch (IOException e) {
            Log.e("TiNag", "IcingaDetailDetailParser::parse()", e);
            throw new NoNagiosRespond();
        } catch (JSONException e) {
            Log.e("TiNag", "IcingaDetailDetailParser::parse()", e);
            throw new NoNagiosRespond();
        }
    }

}
