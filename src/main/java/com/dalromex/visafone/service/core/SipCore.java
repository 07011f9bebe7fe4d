/*
 * Owns the SIP core's single UDP socket and runs a blocking REGISTER transaction with a registrar,
 * either on that socket or on a new TCP connection. init has to run before any register call,
 * because both transports take their local port from this socket. release unregisters every
 * account through the service's binder before closing the socket. register builds the request and
 * waits past provisional answers. On a first 401 it computes a Digest Authorization and sends once
 * more with the next CSeq, and the final status decides the boolean result.
 */
package com.dalromex.visafone.service.core;

import android.content.Context;

import com.dalromex.visafone.service.SipService;
import com.voipswitch.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SIP core: its socket, and the REGISTER exchange with the registrar over UDP or TCP, answering
 * a 401 challenge once with the MD5 digest.
 */
public final class SipCore {

	public static final int TRANSPORT_UDP = 0;
	public static final int TRANSPORT_TCP = 1;

	/** How long an answer is awaited, in milliseconds. */
	private static final int TIMEOUT = 4000;

	/** The application context, kept by configure. */
	static Context context;

	/**
	 * Set by setService. getBinder reads it, so it has to be set before getBinder or release is
	 * called.
	 */
	private static SipService service;

	/**
	 * Null before init and after release, which is what isInited reports.
	 */
	private static DatagramSocket socket;

	public static void setService(final SipService sipService) {
		service = sipService;
	}

	/** The service's binder, which holds the accounts. */
	public static LocalBinder getBinder() {
		return (LocalBinder) service.onBind(null);
	}

	public static boolean isInited() {
		return socket != null;
	}

	public static void init() throws ServiceException {
		try {
			// An unbound datagram socket gets an ephemeral local port, and every Contact header
			// then carries that port.
			socket = new DatagramSocket();
			// A receive waits at most TIMEOUT and then throws; register catches that exception and
			// returns false.
			socket.setSoTimeout(TIMEOUT);
		} catch (final IOException ex) {
			// Left null so that isInited stays false after a failed open.
			socket = null;
			throw new ServiceException("SipCore can't open its socket: " + ex);
		}
	}

	public static void configure(final Context applicationContext) {
		context = applicationContext;
	}

	public static void release() throws ServiceException {
		// Accounts are unregistered while the socket is still open, because each Expires: 0
		// exchange needs it.
		getBinder().unregisterAll();
		socket.close();
		socket = null;
	}

	/**
	 * Sends one REGISTER of login@domain with the given Expires to server (host:port), or to the
	 * domain when no server is given, and answers a 401 once. True when the registrar answers 200.
	 */
	static synchronized boolean register(final String server, final int transport, final String login, final String password, final String domain, final String userAgent, final int expires) {
		final String[] host = (server == null || server.isEmpty() ? domain : server).split(":");
		final InetSocketAddress address = new InetSocketAddress(host[0], host.length > 1 ? Integer.parseInt(host[1]) : 5060);
		final boolean tcp = transport == TRANSPORT_TCP;
		// With UDP the resource is null, and try-with-resources skips closing a null resource.
		try (Socket stream = tcp ? new Socket() : null) {
			final BufferedReader reader;
			final String local;
			if (tcp) {
				stream.connect(address, TIMEOUT);
				stream.setSoTimeout(TIMEOUT);
				reader = new BufferedReader(new InputStreamReader(stream.getInputStream(), StandardCharsets.UTF_8));
				// The core's own port, so that the Contact of a later Expires: 0 matches this binding.
				local = stream.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
			} else {
				// Connecting the datagram socket sends to this address and drops datagrams from
				// any other source; the finally block disconnects it. The method is synchronized
				// so that exchanges never share the connected socket at the same time.
				socket.connect(address);
				reader = null;
				local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
			}
			// The same address goes in From and To, since a REGISTER names the account that it
			// binds.
			final String aor = "<sip:" + login + "@" + domain + ">";
			// One Call-ID serves both the first request and its authenticated retry, and its hash
			// also becomes the From tag.
			final String callId = UUID.randomUUID().toString();
			String authorization = null;
			// The loop runs at most twice: CSeq 1 without Authorization, then CSeq 2 with it.
			for (int cseq = 1; ; cseq++) {
				// Each attempt gets a new branch in its Via. The request always ends with
				// Content-Length 0 and a blank line.
				final byte[] request = ("REGISTER sip:" + domain + " SIP/2.0\r\n"
						+ "Via: SIP/2.0/" + (tcp ? "TCP " : "UDP ") + local + ";rport;branch=z9hG4bK" + UUID.randomUUID() + "\r\n"
						+ "Max-Forwards: 70\r\n"
						+ "From: " + aor + ";tag=" + callId.hashCode() + "\r\n"
						+ "To: " + aor + "\r\n"
						+ "Call-ID: " + callId + "\r\n"
						+ "CSeq: " + cseq + " REGISTER\r\n"
						+ "Contact: <sip:" + login + "@" + local + (tcp ? ";transport=tcp>" : ">") + "\r\n"
						+ "Expires: " + expires + "\r\n"
						+ (userAgent == null ? "" : "User-Agent: " + userAgent + "\r\n")
						+ (authorization == null ? "" : "Authorization: " + authorization + "\r\n")
						+ "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8);
				String response;
				if (tcp)
					stream.getOutputStream().write(request);
				else
					socket.send(new DatagramPacket(request, request.length));
				// Provisional 1xx answers are skipped until a final answer arrives or the read
				// times out.
				do {
					// On TCP, a closed connection gives an empty string; that ends this loop, and
					// the method returns false.
					response = tcp ? readHeaders(reader) : receive();
				} while (response.startsWith("SIP/2.0 1"));
				Logger.debug("SipCore REGISTER " + login + "@" + domain + " expires " + expires + ": " + response.split("\r")[0]);
				// Any answer other than a 401, or a second 401 after credentials were sent, is
				// final, and only a 200 gives true.
				if (!response.startsWith("SIP/2.0 401") || authorization != null)
					return response.startsWith("SIP/2.0 200");
				// Example: after a 401 to CSeq 1, this value goes into the Authorization header of
				// the CSeq 2 request.
				authorization = digest(response, login, password, "sip:" + domain);
			}
		} catch (final IOException | GeneralSecurityException ex) {
			Logger.error("SipCore REGISTER " + login + "@" + domain + " failed: " + ex);
			return false;
		} finally {
			// Disconnecting lets the next exchange connect the socket to a different address.
			if (!tcp)
				socket.disconnect();
		}
	}

	private static String receive() throws IOException {
		// The buffer is as large as any datagram, so a response is not truncated.
		final DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	/** Reads a message's start line and headers; the registrar's answers carry no body. */
	private static String readHeaders(final BufferedReader reader) throws IOException {
		final StringBuilder message = new StringBuilder();
		// Stops at the blank line that ends the headers, or at the end of the stream.
		for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine())
			message.append(line).append("\r\n");
		return message.toString();
	}

	/** The Authorization value for the 401's Digest challenge, with qop=auth when offered. */
	private static String digest(final String challenge, final String login, final String password, final String uri) throws GeneralSecurityException {
		final String realm = parameter(challenge, "realm");
		final String nonce = parameter(challenge, "nonce");
		// Only the exact value auth turns qop on. An offered list such as auth,auth-int still
		// gives auth, because parameter keeps only the first value.
		final boolean auth = "auth".equals(parameter(challenge, "qop"));
		// The cnonce is the upper 64 bits of a random UUID, written in hex.
		final String cnonce = Long.toHexString(UUID.randomUUID().getMostSignificantBits());
		final String ha1 = md5(login + ":" + realm + ":" + password);
		final String ha2 = md5("REGISTER:" + uri);
		// Without qop the response is MD5(HA1:nonce:HA2). With qop=auth it is
		// MD5(HA1:nonce:00000001:cnonce:auth:HA2), with the nonce count fixed at 1 because each
		// nonce is answered only once.
		final String response = md5(ha1 + ":" + nonce + (auth ? ":00000001:" + cnonce + ":auth:" : ":") + ha2);
		return "Digest username=\"" + login + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", response=\"" + response + "\", algorithm=MD5" + (auth ? ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"" : "");
	}

	/** A challenge parameter's value, or its first value where it lists several. */
	private static String parameter(final String challenge, final String name) {
		// \b stops a name from matching inside a longer one, such as nonce inside cnonce. The
		// value runs up to the next quote or comma.
		final Matcher matcher = Pattern.compile("\\b" + name + "=\"?([^\",]*)").matcher(challenge);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String md5(final String text) throws GeneralSecurityException {
		// %032x pads the result to 32 hex digits, keeping the leading zeros that BigInteger drops.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
	}
}
