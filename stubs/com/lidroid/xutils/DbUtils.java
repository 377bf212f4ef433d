// Stand-in for xUtils 2's DbUtils, written for this app: only the type LocalApplication declares.
package com.lidroid.xutils;

public class DbUtils {
}
