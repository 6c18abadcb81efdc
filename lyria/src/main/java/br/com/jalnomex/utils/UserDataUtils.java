/*
 * Keeps a static registry of users by integer id, created on first use, and gives each new id a
 * display color. The first four ids added get green, red, yellow and cyan in that order; later
 * ones get a random RGB color. Every public method calls init first, so the map exists before use.
 * Adding an id that is already present changes nothing and uses up no color, and getColor returns
 * null for an unknown id.
 */
package br.com.jalnomex.utils;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UserDataUtils {

	public static class User {
		private long id;
		private String name;
		private Color color;
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Color getColor() {
			return color;
		}
		public void setColor(Color color) {
			this.color = color;
		}
		
	}
	
	private static Map<Integer, User> map;
	private static Color colors[] = {Color.GREEN, Color.RED, Color.YELLOW, Color.CYAN};
	/**
	 * Index of the next predefined color; it only grows.
	 */
	private static int colorId = 0;
	
	public static void init() {
		if(map == null) {
			map = new HashMap<Integer, UserDataUtils.User>();
		}
	}
	
	public static void addUser(int idUser) {
		
		UserDataUtils.init();
		
		if(!map.containsKey(new Integer(idUser))) {
			User user = new User();
			user.id = idUser;
			
			if(colorId >= colors.length) {
				// predefined colors used up: pick a random RGB color
				user.color = new Color((int) (Math.random() * 0x1000000));
			} else {
				user.color = colors[colorId++];
			}
			
			map.put(idUser, user);
		}
	}
	
	
	public static java.awt.Color getColor(int idUser) {
		
		UserDataUtils.init();
		
		if (map.containsKey(new Integer(idUser)))
			return map.get(idUser).getColor();
		return null;
		
	}
	
	public static Collection<User> getUsers() {
		UserDataUtils.init();
		// Returns the map's live values view, so users added later show up in it.
		return map.values();
	}
	
}
