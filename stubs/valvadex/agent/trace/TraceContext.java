/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.api.trace.Response;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.KeyGen;

/** One transaction: its name, status, error and steps (the stand-in's own), and what the plug-in reads. */
public class TraceContext {
    public long txid;
    public String name;
    public int status;
    public Throwable error;
    public volatile boolean closed;
    final long startTime = System.currentTimeMillis();
    final Response response;

    public Thread thread;
    public long threadId;
    public Object option;
    public SqlStepX rs_async_sql;
    public final List<Step> profile = new CopyOnWriteArrayList<>();

    public long mtid;
    public boolean mtid_build_checked;
    public long mcaller_txid;
    public long mcaller_stepId;
    public String mcallerTraceparentValue;
    public String mcaller_poid;
    public String mcaller_spec;
    public String custid;

    TraceContext(String name, Response response) {
        this.txid = KeyGen.next();
        this.name = name;
        this.response = response;
        this.thread = Thread.currentThread();
        this.threadId = thread.getId();
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public void handleMethodErrorStack(Throwable t) {
        error = t;
    }

    /** The agent marks the transaction as going on in other threads; the stand-in keeps no such mark. */
    public void asyncForward() {
    }

    public static void asyncForward(TraceContext ctx) {
        if (ctx != null) {
            ctx.asyncForward();
        }
    }

    public void customTrace(String custid) {
        this.custid = custid;
    }

    public void setCallerPOID(String poid) {
        mcaller_poid = poid;
    }

    public void setTransferSPEC_URL1(String spec) {
        mcaller_spec = spec;
    }

    public String transferSPEC_URL1() {
        return name;
    }

    /** "mtid,txid,stepId" of this transaction as the caller; read back by setTransferMTID_CALLERTX. */
    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public void setTransferMTID_CALLERTX(String value) {
        String[] parts = value.split(",");
        mtid = Long.parseLong(parts[0]);
        mcaller_txid = Long.parseLong(parts[1]);
        mcaller_stepId = Long.parseLong(parts[2]);
        mtid_build_checked = mtid != 0;
    }

    /** W3C traceparent: the mtid in the last 16 of the 32 hex digits, the step id as parent; null without mtid. */
    public String trasferMTID_TRACEPARENT(long stepId) {
        return mtid == 0 ? null : String.format("00-%032x-%016x-01", mtid, stepId);
    }

    public static String transferPOID() {
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }

    public static long getNextCallerStepId() {
        return KeyGen.next();
    }
}
