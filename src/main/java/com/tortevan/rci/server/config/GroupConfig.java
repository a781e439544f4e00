/*
 * Group settings with exactly the fields of UserConfig, kept as a separate type and stored as a
 * file named .xml inside the group's directory.
 */
package com.tortevan.rci.server.config;

public class GroupConfig extends UserConfig {

}
