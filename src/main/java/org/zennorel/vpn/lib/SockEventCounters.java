/*
 * Plain mutable tally of socket, tun and TCP sequence-number events: callers bump the public int
 * fields directly and read them back through toString as a multi-line report. There is no locking,
 * every field starts at zero, and like any int each wraps on overflow.
 */
package org.zennorel.vpn.lib;

public class SockEventCounters {
    public int connectEvents = 0;
    public int readEvents = 0;
    public int writeEvents = 0;
    public int finishConnectFailures = 0;
    public int tunWrites = 0;
    public int allowedCount = 0;
    public int deniedCount = 0;
    public int connectedCount = 0;
    public int onTunInputCount = 0;
    public int receivedRstCount = 0;
    public int receivedSeqnoMatchCount = 0;
    public int receivedSeqnoHasDataCount = 0;
    public int receivedSeqnoHasNoDataCount = 0;
    public int closeGracefullyCount = 0;
    public int receivedSeqnoMismatchCount = 0;
    public int tunInputAfterFinCount = 0;
    public int retransmitCount = 0;
    public int invalidAckNoCount = 0;
    public int ioExceptionCount = 0;
    public int sockShutdownCount = 0;
    public int sockReadZeroCount = 0;
    public int sockReadCount = 0;

    public SockEventCounters() {

    }

    @Override
    public String toString() {
        // One line per counter; connect, read and write are indented under the heading, and the
        // has-data and no-data lines sit indented beneath receivedSeqnoMatch. Labels differ from
        // field names in places, e.g. finishConnectFailures prints as finishConnectFailed and
        // tunInputAfterFinCount as tunInputAfterFinReceive, so search by label text when tracing a
        // report.
        return "sockEvent:\n" +
        "  connect: " + this.connectEvents +"\n" +
        "  read: " + this.readEvents +"\n" +
        "  write: " + this.writeEvents +"\n" +  "" +
        "finishConnectFailed: " + this.finishConnectFailures + "\n" +
        "tunWrite: " + this.tunWrites + "\n" +
        "allowed: " + this.allowedCount + "\n" +
        "denied: " + this.deniedCount + "\n" +
        "connected: " + this.connectedCount + "\n" +
        "onTunInput: " + this.onTunInputCount + "\n" +
        "receivedRst: " + this.receivedRstCount + "\n" +
        "receivedSeqnoMatch: " + this.receivedSeqnoMatchCount + "\n" +
        "  receivedSeqnoHasData: " + this.receivedSeqnoHasDataCount + "\n" +
        "  receivedSeqnoHasNoData: " + this.receivedSeqnoHasNoDataCount + "\n" +
        "receivedSeqnoMismatch: " + this.receivedSeqnoMismatchCount + "\n" +
        "closeGracefully: " + this.closeGracefullyCount + "\n" +
        "tunInputAfterFinReceive: " + this.tunInputAfterFinCount + "\n" +
        "retransmit: " + this.retransmitCount + "\n" +
        "invalidAckNo: " + this.invalidAckNoCount + "\n" +
        "ioexception: " + this.ioExceptionCount + "\n" +
        "sockShutdown: " + this.sockShutdownCount + "\n" +
        "sockReadZero: " + this.sockReadZeroCount + "\n" +
        "sockRead: " + this.sockReadCount + "\n";

    }
}
