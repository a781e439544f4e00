/*
 * Holds the server configuration as one process-wide instance and moves it between memory and
 * disk. When the class loads, the single instance reads data/Cm/config.xml if that file exists.
 * Otherwise it rebuilds the configuration from a directory tree: ServerConfig.xml, hosts/allow,
 * hosts/deny, and user/<group path> for users and groups. It then sets the Logger file name and
 * level from the server settings. The save methods write the same two layouts back, and the
 * directory layout uses each map key as a file name. A load failure ends the process.
 */
package com.tortevan.rci.server;

import com.tortevan.rci.server.config.Config;
import com.tortevan.rci.server.config.GroupConfig;
import com.tortevan.rci.server.config.IpAddressConfig;
import com.tortevan.rci.server.config.ServerConfig;
import com.tortevan.rci.server.config.UserConfig;
import com.tortevan.rci.util.FileUtil;
import com.tortevan.rci.util.Logger;
import com.tortevan.rci.util.ObjectEx;
import com.tortevan.rci.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

class Cm extends ObjectEx {

	/**
	 * Resolved from the working directory; with user.dir "/opt/rci" the single file is
	 * "/opt/rci/data/Cm/config.xml".
	 */
	protected String baseDirectory = System.getProperty("user.dir") + "/data";

	protected static final String ext = "xml";

	protected static String fileName = "config." + ext;

	/**
	 * Instance fields are assigned before the constructor body runs, so getFilePath can already
	 * use this value and baseDirectory there.
	 */
	protected String className = getClass().getSimpleName();

	/**
	 * Static initializers run in textual order, so fileName is set before this constructor runs;
	 * moving this line above it would make getFilePath end in "null".
	 */
	protected static Cm own = new Cm();

	/**
	 * A placeholder only: the constructor replaces it through load or loadDir, or the process
	 * exits.
	 */
	protected Config config = new Config(true);

	/**
	 * When true, loaded users and groups take their names from their file or directory instead of
	 * the serialized value; their group is set from the path either way.
	 */
	protected boolean isSetUser = true;

	protected Cm() {
		// The presence of the single XML file decides the format, so it wins over the directory
		// tree even when both exist.
		File file = new File(getFilePath());
		try {
			if (file.exists()) {
				load();
			} else {
				loadDir();
			}
		} catch (Exception e) {
			String msg = "unable load config file";
			Logger.error(msg, e);
			System.out.println(msg);
			e.printStackTrace();
			// Exit status 3 marks a startup configuration failure; no partial configuration is
			// kept running.
			System.exit(3);
		}
		// Runs after loading so the Logger picks up the file name and level from the loaded server
		// settings.
		initLog();
	}

	protected void initLog() {
		ServerConfig sc = config.getServerConfig();
		Logger.setLogFileName(sc.getLogFileName());
		Logger.setLogLevel(sc.getLogLevel());
	}

	public static Cm getInstance() {
		return own;
	}

	public static Cm gi() {
		return own;
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * Once this file exists, the next start loads it instead of the directory tree.
	 */
	public void save() throws Exception {
		File dir = new File(getDir());
		dir.mkdirs();
		config.saveXML(getFilePath());
	}

	public void saveDir() throws Exception {
		saveServerDir();
		saveHostsAllowDir();
		saveHostsDenyDir();
		// Groups are written before users, both under the user directory, in the layout that
		// loadUserDir reads back.
		saveGroupDir();
		saveUserDir();
	}

	public void saveServerDir() throws Exception {
		File dir = new File(getDir());
		dir.mkdirs();

		ServerConfig sc = config.getServerConfig();
		sc.saveXML(getDir() + "/" + sc.getClass().getSimpleName() + "." + ext);
	}

	public void saveHostsAllowDir() throws Exception {
		File dir = new File(getDir());
		dir.mkdirs();

		HashMap<String, IpAddressConfig> map = config.getIpAddressAllowFilter();
		String[] hostName = map.keySet().toArray(new String[0]);

		for (int i = 0; i < hostName.length; i++) {
			String filename = hostName[i] + "." + ext;
			IpAddressConfig ic = map.get(hostName[i]);
			ic.saveXML(getHostsAllowDir() + "/" + filename);
		}
	}

	public void saveHostsDenyDir() throws Exception {
		File dir = new File(getDir());
		dir.mkdirs();

		HashMap<String, IpAddressConfig> map = config.getIpAddressDenyFilter();
		String[] hostName = map.keySet().toArray(new String[0]);

		for (int i = 0; i < hostName.length; i++) {
			String filename = hostName[i] + "." + ext;
			IpAddressConfig ic = map.get(hostName[i]);
			ic.saveXML(getHostsDenyDir() + "/" + filename);
		}
	}

	public void saveUserDir() throws Exception {
		File dir = new File(getDir());
		dir.mkdirs();

		HashMap<String, UserConfig> map = config.getUserNameFilter();
		String[] userName = map.keySet().toArray(new String[0]);

		for (int i = 0; i < userName.length; i++) {
			String filename = userName[i] + "." + ext;
			UserConfig uc = map.get(userName[i]);
			// An empty group puts the file directly in the user directory, while "admin/sub" nests
			// it two levels down.
			File group = new File(getUserDir() + "/" + uc.getGroup());
			group.mkdirs();
			uc.saveXML(group.getAbsolutePath() + "/" + filename);
		}
	}
	
	/**
	 * The user must be a key of the user map; otherwise uc is null and getGroup throws
	 * NullPointerException.
	 */
	public void saveUser(String username) throws IOException{
		HashMap<String, UserConfig> map = config.getUserNameFilter();
		String filename = username + "." + ext;
		UserConfig uc = map.get(username);
		File group = new File(getUserDir() + "/" + uc.getGroup());
		group.mkdirs();
		uc.saveXML(group.getAbsolutePath() + "/" + filename);
	}
	
	/**
	 * Copies the user's file to "<name>.xml.bak" in the same directory, using the group held in
	 * memory; the same map-key precondition as saveUser applies.
	 */
	public void backupUserFile(String username) throws IOException{
		HashMap<String, UserConfig> map = config.getUserNameFilter();
		String filename = username + "." + ext;
		UserConfig uc = map.get(username);
		File group = new File(getUserDir() + "/" + uc.getGroup());
		String srcFile = group.getAbsolutePath() + "/" + filename;
		String destFile = group.getAbsolutePath() + "/" + filename + ".bak";
		FileUtils.copyFile(new File(srcFile), new File(destFile));
	}

	public void saveGroupDir() throws Exception {
		File dir = new File(getDir());
		dir.mkdirs();

		HashMap<String, GroupConfig> map = config.getGroupFilter();
		String[] groupName = map.keySet().toArray(new String[0]);

		for (int i = 0; i < groupName.length; i++) {
			GroupConfig gc = map.get(groupName[i]);
			File group = new File(getUserDir() + "/" + groupName[i]);
			group.mkdirs();
			// A group's own settings go in a file named only ".xml" inside its directory, which
			// loadUserDir tells apart from user files.
			gc.saveXML(group.getAbsolutePath() + "/." + ext);
		}
	}

	protected void load() throws Exception {
		config = (Config) Config.loadXML(getFilePath());
	}

	public void loadDir() throws Exception {
		// Starts from an empty Config so that parts with no files keep the field defaults.
		config = new Config();

		loadServerDir();
		loadHostsAllowDir();
		loadHostsDenyDir();
		// There is no separate group pass, because group files sit in the user tree and
		// loadUserDir reads them.
		loadUserDir();
	}

	public void loadServerDir() throws Exception {
		File dir = new File(getDir());
		dir.mkdirs();

		ServerConfig sc = new ServerConfig();
		String filepath = getDir() + "/" + sc.getClass().getSimpleName() + "."
				+ ext;

		// Without ServerConfig.xml, the default ServerConfig created by new Config() stays in
		// place.
		if (FileUtil.isFile(filepath)) {
			sc.loadXMLOwn(filepath);
			config.setServerConfig(sc);
		}
	}

	public void loadHostsAllowDir() throws Exception {

		File directory = new File(getHostsAllowDir());
		File[] files = FileUtil.listFiles(directory);

		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String name = files[i].getName();
				String[] part = name.split("\\.");
				String nameOnly = name.replaceAll("." + ext, "");
				// The length check guards names made only of dots, for which split returns an
				// empty array.
				if (part.length >= 1 && part[part.length - 1].equals(ext)) {
					IpAddressConfig ic = (IpAddressConfig) IpAddressConfig.loadXML(files[i].getAbsolutePath());
					config.getIpAddressAllowFilter().put(nameOnly, ic);
				}
			}
		}
	}
	
	public void loadHostsDenyDir() throws Exception {

		File directory = new File(getHostsDenyDir());
		File[] files = FileUtil.listFiles(directory);

		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String name = files[i].getName();
				String[] part = name.split("\\.");
				String nameOnly = name.replaceAll("." + ext, "");
				if (part.length >= 1 && part[part.length - 1].equals(ext)) {
					IpAddressConfig ic = (IpAddressConfig) IpAddressConfig.loadXML(files[i].getAbsolutePath());
					config.getIpAddressDenyFilter().put(nameOnly, ic);
				}
			}
		}
	}

	public void loadUserDir() throws Exception {

		File directory = new File(getUserDir());
		File[] files = FileUtil.listFiles(directory);

		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String name = files[i].getName();
				String[] part = name.split("\\.");
				String nameOnly = name.replaceAll("." + ext, "");
				String groupName = files[i].getParent();
				// Backslashes become slashes on both paths so the prefix comparison also works
				// with Windows separators.
				groupName = groupName.replaceAll("\\\\", "/");
				String userDir = getUserDir().replaceAll("\\\\", "/");
				// strip the user directory prefix literally; the path may contain regex characters.
				// A file directly in the user directory has the empty group.
				groupName = groupName.equals(userDir) ? "" : groupName.replace(userDir + "/", "");
				// This check comes before the user case because ".xml" also ends in xml; otherwise
				// a group file would load as a user with an empty name. For example,
				// ".../user/admin/.xml" becomes group "admin".
				if (name.equals("." + ext)) {
					GroupConfig gc = (GroupConfig) GroupConfig.loadXML(files[i].getAbsolutePath());
					if (isSetUser) {
						gc.setName(groupName);
					}
					// The group's parent comes from its own path through
					// StringUtils.getSeparatorParent, with "/" as the separator.
					gc.setGroup(StringUtils.getSeparatorParent(groupName, "/"));
					config.getGroupFilter().put(groupName, gc);
				} else if (part.length >= 1 && part[part.length - 1].equals(ext)) {
					UserConfig uc = (UserConfig) UserConfig.loadXML(files[i].getAbsolutePath());					
					if (isSetUser) {
						uc.setName(nameOnly);
					}
					// For example, ".../user/admin/sub/alice.xml" yields user "alice" in group
					// "admin/sub".
					uc.setGroup(groupName);
					config.getUserNameFilter().put(nameOnly, uc);
				}
			}
		}
	}

	protected String getFilePath() {
		return getDir() + "/" + fileName;
	}

	protected String getDir() {
		return getBaseDirectory() + "/" + className;
	}
	
	protected String getUserDir() {
		return getBaseDirectory() + "/" + className + "/user";
	}

	protected String getHostsAllowDir() {
		return getBaseDirectory() + "/" + className + "/hosts/allow";
	}

	protected String getHostsDenyDir() {
		return getBaseDirectory() + "/" + className + "/hosts/deny";
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

}
