/*
 * Relays one TCP flow captured from the VPN tunnel to a real socket. At connect() it picks the
 * peer: the original IPv4 destination through a protected socket, or a port on this device (HTTP
 * proxy, SOCKS proxy, DNS cache or dnscrypt). The choice depends on the DNS server list, mode and
 * VpnHost settings. The TcpConnection built in the constructor holds the TCP state machine; tunnel
 * packets come in through handlePacket and go back out through enqueue. The selector drives
 * handleSelection. After the non-blocking connect finishes, proxy states first write a handshake
 * and read its reply, and only then is a SYN-ACK sent to the app; otherwise reads and writes go to
 * TcpConnection.
 */
package org.zennorel.vpn.lib;

import android.net.VpnService;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.zennorel.vpn.lib.TcpConnection.ConnectionState;

public class TcpRelay implements SocketHandler {
	private final PacketSink proxyContext;
	/**
	 * TCP state machine for this flow; its state field is also set and tested here to track the
	 * proxy handshake phases.
	 */
	private final TcpConnection state;
	private final Selector selector;
	private SocketChannel channel;

	/**
	 * Desired selector interest; changing these flags affects the selector only after
	 * registerChannel runs.
	 */
	private boolean writeEventEnabled;
	private boolean readEventEnabled;
	private TimedItem timer;
	private final VpnService vpnService;
	
	/**
	 * Set in connect() when the flow must open an HTTP CONNECT tunnel. It is tested before the
	 * SOCKS states once the connect completes, so it takes precedence over them.
	 */
	private boolean proxied = false;
	private boolean dnscryptEnabled = false;
	
	private int dnscryptPort = 8053;
	
	private boolean dnsCacheEnabled = false;
	private int dnsCachePort = 8054;
	
	private boolean socksEnabled = false;
	private int socksPort = 1080;
	
	private ConnectionInfo app;
	
	/**
	 * Compared only against 2 and 3 in connect(): 2 sends traffic that the DNS list does not route
	 * straight out through a protected socket, and 3 applies the DNS list regardless of namespace.
	 */
	private int mode;
	
	final SockEventCounters counters;
	
	public static final String TAG = "r";

	private static Logger LOG = null;

	static {
		LOG = Logger.getLogger(TcpRelay.class.getName());
		LOG.setLevel(Level.FINEST);
	}

	/**
	 * Values from the VpnHost, when present, replace the default ports and flags.
	 */
	private TcpRelay(VpnService vpnService, PacketSink proxyContext, Selector selector, ConnectionInfo app, int mode,
			byte[] srcAddr, int srcPort, byte[] dstAddr, int dstPort, int seqNumToClient) {
		
		counters = new SockEventCounters();
		
		this.channel = null;
		this.selector = selector;

		this.writeEventEnabled = false;
		this.readEventEnabled = true;

		this.timer = null;

		System.currentTimeMillis();

		this.vpnService = vpnService;
		this.proxyContext = proxyContext;
		this.app = app;
		this.mode = mode;

		this.state = TcpConnection.create(this, srcAddr, srcPort, dstAddr, dstPort, seqNumToClient);
		
		VpnHost host = proxyContext.getVpnHost();
		if(host != null) {
			dnsCacheEnabled = host.isDnsCacheEnabled();
			dnsCachePort = host.getDnsCachePort();
			dnscryptEnabled = host.isDnscryptEnabled();
			dnscryptPort = host.getDnscryptPort();
			host.isHostMapEnabled();
			socksEnabled = host.isTunnelEnabled();
			socksPort = host.getSocksPort();
		}
	}

	public static TcpRelay create(VpnService vpnService, PacketSink proxyContext, Selector selector, ConnectionInfo app, int mode,
			byte[] srcAddr, int srcPort, byte[] dstAddr, int dstPort, int seqNumToClient) {
		return new TcpRelay(vpnService, proxyContext, selector, app, mode, srcAddr, srcPort, dstAddr, dstPort, seqNumToClient);
	}

	/**
	 * Registering an already registered channel with the same selector replaces its interest set
	 * and attachment, so this also drops OP_CONNECT once connect has run. With both flags false
	 * the key stays registered but idle. Throws if connect() has not opened the channel yet.
	 */
	private void registerChannel() throws IOException {
		if (this.channel == null) {
			throw new IOException("chan is null. " + toString());
		}
		else {
			int ops = 0;
			if (this.readEventEnabled) {
				ops |= SelectionKey.OP_READ;
			}
			if (this.writeEventEnabled) {
				ops |= SelectionKey.OP_WRITE;
			}
			this.channel.register(this.selector, ops, this);
		}
	}

	/** SocketHandler **/

	@Override
	public byte[] getDestinationAddress() {
		// Returns TcpConnection's source fields; this getter and the source getters below are
		// mirrored against TcpConnection's naming.
		return this.state.srcAddr;
	}

	@Override
	public int getDestinationPort() {
		return this.state.srcPort;
	}

	@Override
	public TimedItem getTimer() {
		return this.timer;
	}

	@Override
	public void destroy() {
		this.state.releaseBuffers();
	}

	@Override
	public byte[] getSourceAddress() {
		return this.state.dstAddr;
	}

	@Override
	public int getSourcePort() {
		return this.state.dstPort;
	}

	@Override
	public boolean onTimeout() {
		return this.state.onRetransmitTimeout();
	}

	@Override
	public boolean isWaiting() {
		// True only while TcpConnection is in CONNECT_PENDING.
		return (this.state.state == ConnectionState.CONNECT_PENDING);
	}

	public int getProxyPort() {
		return proxyContext.getProxyPort();
	}
	
	public boolean isProxyEnabled() {
		return proxyContext.isProxyEnabled();
	}

	public void closeChannel() {
		try {
			if (this.channel != null) {
				this.channel.close();
			}
		} catch (Exception e) {
		}

	}

	public void connect() throws IOException {
		
		this.channel = SocketChannel.open();
		Socket socket = this.channel.socket();
		this.channel.configureBlocking(false);

		this.channel.register(this.selector, SelectionKey.OP_CONNECT, this);

		this.readEventEnabled = true;
		this.writeEventEnabled = false;

		TcpConnection conn = this.state;
		InetSocketAddress peer = null;
		int port = conn.dstPort;

		// Only the first four bytes are used, and & 0xff turns signed bytes such as -64 back into
		// 192.
		String target = String.format("%d.%d.%d.%d", (conn.dstAddr[0] & 0xff),
				(conn.dstAddr[1] & 0xff), (conn.dstAddr[2] & 0xff),
				(conn.dstAddr[3] & 0xff));
		

		app.getRemoteHostname(); 
		peer = new InetSocketAddress(InetAddress.getByName(target), port);
		
		String namespace = app.getNamespace();
		// Matched case-insensitively against one fixed package name; that app is never sent to the
		// SOCKS5 port and its DNS is not redirected.
		boolean isDrony = namespace.equalsIgnoreCase("org.evvolio.drony");

		DnsServerList dnsServers = proxyContext.getDnsServers();
		// The DNS server list routes the flow when it is enabled and either mode is 3 or the app's
		// namespace is active in it. nextActive can still return null, which falls back to the
		// plain proxy choice below.
		if(dnsServers.getEnabled() && (mode == 3 || dnsServers.isActive(namespace))) {
			DnsServer dnsServer = dnsServers.nextActive(namespace);
			if(dnsServer != null) {
				// HTTP servers get a CONNECT tunnel for every port except 80, which goes plain to
				// the local proxy port. SOCKS4 and SOCKS4A servers set their handshake state. Any
				// other type connects to the server's port with no handshake.
				if(dnsServer.getType() == DnsServer.TYPE_HTTP) {
					if(port != 80) {
						proxied = true;
					}
				} else if(dnsServer.getType() == DnsServer.TYPE_SOCKS4) {
					conn.state = ConnectionState.CONNECTING_TO_PROXY_SOCKS4;
				} else if(dnsServer.getType() == DnsServer.TYPE_SOCKS4A) {
					conn.state = ConnectionState.CONNECTING_TO_PROXY_SOCKS4A;
				}
				if(dnsServer.getType() == DnsServer.TYPE_HTTP && port == 80) {
					// Binding to the local host at the app's own source port lets the local
					// listener see that port; if the port is taken, bind throws and connect()
					// fails.
					socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), conn.srcPort));
					peer = new InetSocketAddress(getProxyPort());
				} else {
					socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), conn.srcPort));
					peer = new InetSocketAddress(dnsServer.getPort());
				}
			} else {
				if(mode == 2) {
					// protect() keeps this socket's traffic out of the VPN, so the direct
					// connection to the real destination does not loop back into the tunnel.
					vpnService.protect(this.channel.socket());
				} else {
					if(isProxyEnabled()) {
						if(port == 80) {
							socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), conn.srcPort));
							peer = new InetSocketAddress(getProxyPort());
						} else {
							socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), conn.srcPort));
							peer = new InetSocketAddress(getProxyPort());
							proxied = true;
						}
					} else {
						vpnService.protect(this.channel.socket());
					}
				}
				 
			}
		} else {
			if(mode == 2) {
				vpnService.protect(this.channel.socket());
			} else {
			
				if(isProxyEnabled()) {
					// With the tunnel enabled, every flow except those of the one excepted
					// namespace goes through the SOCKS5 handshake on socksPort.
					if(socksEnabled) {
						if(!isDrony) {
							conn.state = ConnectionState.CONNECTING_TO_PROXY_SOCKS5;
							socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), conn.srcPort));
							peer = new InetSocketAddress(socksPort);
						} else {
							socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), conn.srcPort));
							peer = new InetSocketAddress(getProxyPort());
							proxied = true;
						}
					} else {
						// Port 80 goes plain to the proxy port, DNS may go to a local resolver
						// port, and anything else uses a CONNECT tunnel.
						if(port == 80) {
							socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), conn.srcPort));
							peer = new InetSocketAddress(getProxyPort());
						} else if (port == 53 && (dnscryptEnabled || dnsCacheEnabled)) {
							if(!isDrony) {
								// DNS goes to the DNS cache port when that is enabled, otherwise
								// to the dnscrypt port.
								int dnsPort = this.dnsCacheEnabled ? dnsCachePort : this.dnscryptPort;
								socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), conn.srcPort));
								peer = new InetSocketAddress(dnsPort);
							} else {
								vpnService.protect(this.channel.socket());
							}
						} else {
							socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), conn.srcPort));
							peer = new InetSocketAddress(getProxyPort());
							proxied = true;
						}	
					}
				} else {
					vpnService.protect(this.channel.socket());
				}
			}
		}
		// On this non-blocking channel the handshake usually finishes later, reported as an
		// OP_CONNECT event to handleSelection.
		channel.connect(peer);
		
	}
	
	public void shutdownOutput() throws IOException {
		this.channel.socket().shutdownOutput();
	}

	@Override
	public String toString() {
		String chanString = "(none)";
		return "prot: TCP\n" + this.state.toString() + this.counters.toString()
				+ "isPending: " + isWaiting() + "\n" + "chan: "
				+ ((this.channel == null) ? chanString : this.channel.toString()) + "\n"
				+ "writeEventEnabled: " + writeEventEnabled + "\n"
				+ "readEventEnabled: " + readEventEnabled + "\n";
	}

	@Override
	public boolean allowConnection() {
		// Delegates to TcpConnection.connectToServer.
		return this.state.connectToServer();
	}

	/**
	 * Re-registers only on an actual change, so repeated calls with the same value do not touch
	 * the selector.
	 */
	public void setWriteEventEnabled(boolean enable) throws IOException {
		if (writeEventEnabled != enable) {
			this.writeEventEnabled = enable;
			registerChannel();
		}
	}
	
	
	@Override
	public boolean handleSelection(SelectionKey selKey) {
		boolean rc = false;
		try {
			
			if (selKey.isConnectable()) {
				counters.connectEvents += 1;
				boolean connected = this.channel.finishConnect();
				if (connected) {
					// A proxy state turns off read interest and turns on write interest so the
					// next event writes the handshake request.
					if(proxied) {
						// Writing connect
						this.state.state = ConnectionState.CONNECTING_TO_PROXY_CONNECT;
						setReadEventEnabled(false);
						setWriteEventEnabled(true);
						registerChannel();
						return true;

					} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS4) {

						setReadEventEnabled(false);
						setWriteEventEnabled(true);
						registerChannel();
						return true;
					} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS4A) {

						setReadEventEnabled(false);
						setWriteEventEnabled(true);
						registerChannel();
						return true;
					} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS5) {

						setReadEventEnabled(false);
						setWriteEventEnabled(true);
						registerChannel();
						return true;
					} else {
						// Direct connection: the server side now exists, so read interest is
						// registered and the app's SYN is answered.
						registerChannel();
						return this.state.sendSynAck(ConnectionState.CONNECTED_TO_SERVER);
					}

				} else {
					// A false result falls through to the readable and writable checks below.
					counters.finishConnectFailures += 1;
				    Log.i(TAG, "finishConnect returned false!!" );
				}
			}
			
			if (selKey.isReadable()) {
				if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_CONNECT) {
					// Reads the proxy's reply one byte at a time until the blank line, so no
					// tunnelled bytes past the header are consumed. flip() after each byte resets
					// position to 0 with limit 1, so the next read overwrites it. A read that
					// returns 0 or -1 ends the loop early with a partial header.
					StringBuilder sb = new StringBuilder();
					ByteBuffer buf = ByteBuffer.allocate(1);
					while(this.read(buf) > 0) {
						sb.append(new String(buf.array()));
						if(sb.toString().contains("\r\n\r\n")) {
							break;
						}
						buf.flip();
					}
					String response = sb.toString();
					
					// Accepts only when the second space-separated token is 200, e.g. "HTTP/1.1
					// 200 Connection established"; anything else closes the socket and resets the
					// app's connection.
					if(response != null && response.split(" ").length > 1 && response.split(" ")[1].equalsIgnoreCase("200")) {
						setReadEventEnabled(true);
						setWriteEventEnabled(true);
						registerChannel();
						return this.state.sendSynAck(ConnectionState.CONNECTED_TO_SERVER);
					} else {
						this.closeChannel();
						state.sendRst();	
					}
					return false;
				} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS4) {
					
					// SOCKS4 reply: version byte 0 and status 0x5a (granted), then a 2-byte port
					// and a 4-byte address that are read and discarded.
					ByteBuffer bufin = ByteBuffer.allocate(2);
					this.read(bufin);
					byte response = bufin.array()[0];
					byte success = bufin.array()[1];
					
					if(response == 0x00 && success == 0x5a) {
						bufin = ByteBuffer.allocate(2);
						this.read(bufin);
						bufin = ByteBuffer.allocate(4);
						this.read(bufin);
						setReadEventEnabled(true);
						setWriteEventEnabled(true);
						registerChannel();
						return this.state.sendSynAck(ConnectionState.CONNECTED_TO_SERVER);
					} else {
						this.closeChannel();
						state.sendRst();
					}
					return false;
				} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS5) {
					
					// SOCKS5 method reply: version 5 and the chosen method. 0xff (none acceptable)
					// and 0x02 (username/password, which is not performed here) both reset.
					// Otherwise the state moves to SOCKS5_1 with write interest so the connect
					// request is sent.
					ByteBuffer bufin = ByteBuffer.allocate(2);
					this.read(bufin);
					byte response = bufin.array()[0];
					byte success = bufin.array()[1];
					
					if(response != 0x05 || success == (byte)0xff) {
						this.closeChannel();
						state.sendRst();
						return false;
					} else {
						if(success == 0x02) {
							this.closeChannel();
							state.sendRst();
							return false;
						} else {
							this.state.state = ConnectionState.CONNECTING_TO_PROXY_SOCKS5_1;
							setReadEventEnabled(true);
							setWriteEventEnabled(true);
							registerChannel();
							return true;
						}
					}
						
					
				} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS5_1) {
					
					// SOCKS5 connect reply: version, reply code, reserved byte, address type,
					// bound address and port, all consumed and discarded. Only a reply code of 0
					// proceeds.
					ByteBuffer bufin = ByteBuffer.allocate(2);
					this.read(bufin);
					byte result = bufin.array()[0];
					
					byte cmd = bufin.array()[1];
					if(cmd != 0x00) {
						this.closeChannel();
						state.sendRst();
						return false;
					}
					bufin = ByteBuffer.allocate(1);
					this.read(bufin);
					bufin = ByteBuffer.allocate(1);
					this.read(bufin);
					
					byte type = bufin.array()[0];
					// Type 1 carries four address bytes and type 3 a length-prefixed name (e.g.
					// length 11, then 11 bytes); any other address type resets.
					if(type == 0x01) {
						bufin = ByteBuffer.allocate(4);
						this.read(bufin);
						
					} else if (type == 0x03) {
						bufin = ByteBuffer.allocate(1);
						this.read(bufin);
						
						// & 0xFF keeps lengths above 127 positive.
						bufin = ByteBuffer.allocate(bufin.array()[0] & 0xFF);
						this.read(bufin);
					} else {
						this.closeChannel();
						state.sendRst();
						return false;
					}
					
					
					
					bufin = ByteBuffer.allocate(2);
					this.read(bufin);
					setReadEventEnabled(true);
					setWriteEventEnabled(true);
					registerChannel();
					return this.state.sendSynAck(ConnectionState.CONNECTED_TO_SERVER);
					
				} else {
					// Handshake done or never needed: data from the server is handed to
					// TcpConnection.
					counters.readEvents += 1;
					return this.state.onSockReadReady();
				}
				
			}

			if (selKey.isWritable()) {
				if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_CONNECT) {
					
					// Write request
					int port = this.state.dstPort;
					String user = String.valueOf(this.app.getId());
					String pname = this.app.getLabel();
					String host = this.app.getRemoteHostname();
					String sBuf = String.format("CONNECT %s:%d HTTP/1.1\r\nHost:%s\r\nX-ZennoRel-Id:%s\r\nX-ZennoRel-PName:%s\r\n\r\n", host, port, host, user, pname);
					ByteBuffer buf = ByteBuffer.wrap(sBuf.getBytes());
					this.write(buf);
					
					setReadEventEnabled(true);
					setWriteEventEnabled(false);
					registerChannel();
					return true;
				} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS4) {
					
					// Activate Session
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(baos);
					// Write request
					out.write(4);
					out.write(1);
					out.writeShort((short)this.state.dstPort);
					out.write(InetAddress.getByName(this.app.getRemoteAddress()).getAddress());
					out.write(0);
					
					ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
					this.write(buf);
					
					setReadEventEnabled(true);
					setWriteEventEnabled(false);
					registerChannel();
					return true;
				} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS4A) {
					
					// Activate Session
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(baos);
					// Write request
					out.write(4);
					out.write(1);
					out.writeShort((short)this.state.dstPort);
					out.writeInt(1);
					out.write(0);
					
					out.write(this.app.getRemoteHostname().getBytes());
					out.write(0);
					
					ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
					this.write(buf);
					
					setReadEventEnabled(true);
					setWriteEventEnabled(false);
					registerChannel();
					return true;
				} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS5) {
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(baos);
					// SOCKS5 greeting: version 5 offering two methods, 0x00 (no authentication)
					// and 0x02 (username/password).
					out.write((byte)0x05);
					out.write((byte)0x2);
					out.write((byte)0x00);
					out.write((byte)0x02);
					
					ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
					this.write(buf);
					
					setReadEventEnabled(true);
					setWriteEventEnabled(false);
					registerChannel();
					return true;
				} else if(this.state.state == ConnectionState.CONNECTING_TO_PROXY_SOCKS5_1) {
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(baos);
					
					// SOCKS5 connect request: version 5, command 1, reserved 0, address type 3
					// (domain name), a length byte, the name, then the big-endian port.
					out.write((byte)0x05);
					out.write((byte)0x01);
					out.write((byte)0x00);
					out.write((byte)0x03);
					out.write((byte)this.app.getRemoteHostname().length());
					out.write(this.app.getRemoteHostname().getBytes());
					out.writeShort((short)this.state.dstPort);
					
					ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
					this.write(buf);
					
					
					
					setReadEventEnabled(true);
					setWriteEventEnabled(false);
					registerChannel();
					return true;
				} else {
					// Pending tunnel data is written to the server through TcpConnection.
					counters.writeEvents += 1;
					return this.state.onSockWriteReady();
				}
			}
			// Reached when the key matched no handled branch, e.g. a connect event where
			// finishConnect returned false.
			Log.i(TAG, "onSockEvent something went wrong ... " );

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}

	public int write(ByteBuffer buf) throws IOException {
		return this.channel.write(buf);
	}

	public void enqueue(IpPacket ip) {
		// Counts the packet, then hands it to the shared sink for delivery back into the tunnel.
		counters.tunWrites += 1;
		this.proxyContext.enqueue(ip);
	}

	@Override
	public boolean handlePacket(IpPacket ip) {
		return this.state.onTunInput(ip);
	}

	@Override
	public void schedule(TimedItem timer) {
		// Stored only so getTimer can return it.
		this.timer = timer;
	}

	public void setReadEventEnabled(boolean enable) throws IOException {
		if (readEventEnabled != enable) {
			this.readEventEnabled = enable;
			registerChannel();
		}
	}

	/**
	 * Returns -1 at end of stream; the handshake branches above ignore the count.
	 */
	public int read(ByteBuffer readBuffer) throws IOException {
		return this.channel.read(readBuffer);
	}

	public void scheduleTimer(long later) {
		this.proxyContext.scheduleTimer(this, later);
	}

	@Override
	public int getProtocol() {
		// IP protocol number of TCP
		return 6;
	}

	
}
