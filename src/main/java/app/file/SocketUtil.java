/*
 * Opens TCP connections with one timeout for both connecting and reading, and uses them for
 * one-shot exchanges. sendLine writes a single line; sendAndReceive writes a line and returns the
 * first reply line. Both open through openSocket and close the socket before a normal return.
 * Failures become null, false or an empty string instead of exceptions.
 */
package app.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtil
{
	public static Socket openSocket(String a_host, int a_port, int a_timeout)
	{
		try
		{
			Socket socket = new Socket();
			// The same timeout bounds the connect and every later read, and 0 means no limit for
			// both; getByName's name resolution is not bounded by it. Any failure returns null, so
			// callers must check for it.
			socket.connect(new InetSocketAddress(InetAddress.getByName(a_host), a_port), a_timeout);
			socket.setSoTimeout(a_timeout);

			return socket;
		}
		catch (Exception exception)
		{
		}

		return null;
	}

	public static Socket openSocket(String host, int port)
	{
		// Zero timeout: the connect and later reads may block without limit.
		return openSocket(host, port, 0);
	}

	public static void closeSocket(Socket a_socket)
	{
		try
		{
			a_socket.close();
		}
		catch (Exception exception)
		{
		}
	}

	public static boolean sendLine(String host, int port, String value, int a_timeout)
	{
		Socket socket = openSocket(host, port, a_timeout);

		if (socket == null)
			return false;

		PrintWriter w = null;

		try
		{
			// Autoflush makes println send the line at once; closing the writer also closes the
			// socket's output stream.
			w = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);

			w.println(value);
		}
		catch (Exception exception)
		{
			return false;
		}
		finally
		{
			if (w != null)
				w.close();
		}

		closeSocket(socket);

		return true;
	}

	public static boolean sendLine(String host, int port, String value)
	{
		return sendLine(host, port, value, 0);
	}

	public static String sendAndReceive(String host, int port, String value, int a_timeout)
	{
		Socket socket = openSocket(host, port, a_timeout);

		if (socket == null)
			return "";

		PrintWriter w = null;
		BufferedReader rdr = null;
		String line = "";

		try
		{
			w = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
			// The socket's read timeout also bounds this wait for the reply; running past it ends
			// in the catch and returns "".
			rdr = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			w.println(value);

			// Reads only the first reply line; a failure, no reply and an empty reply all give "".
			line = rdr.readLine();

			if (line == null)
				line = "";
		}
		catch (Exception exception)
		{
			return "";
		}
		finally
		{
			if (rdr != null)
				try
				{
					rdr.close();
				}
				catch (IOException e)
				{
				}
			
			if (w != null)
				w.close();
		}
		
		closeSocket(socket);

		return line;
	}
	public static String sendAndReceive(String host, int port, String value)
	{
		return sendAndReceive(host, port, value, 0);
	}


}
