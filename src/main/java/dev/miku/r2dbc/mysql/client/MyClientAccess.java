package dev.miku.r2dbc.mysql.client;

import java.lang.reflect.Field;
import java.net.SocketAddress;

import reactor.netty.Connection;

import valvadex.util.HashUtil;

public class MyClientAccess {

	/**
	 * The id of the database that the client talks to, from its connection's address; 0 when unknown.
	 */
	public static int getDBC(Client client) {
		try {
			Field field = client.getClass().getDeclaredField("connection");
			field.setAccessible(true);
			SocketAddress address = ((Connection) field.get(client)).channel().remoteAddress();
			return address == null ? 0 : HashUtil.hash(address.toString());
		} catch (Throwable e) {
			return 0;
		}
	}
}
