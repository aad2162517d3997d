/*
 * Holds update settings. Static constants give config file paths and package names under the
 * DIR1/DIR2 folders, and instance fields hold server addresses, download URLs, versions and MD5
 * lists that other code fills in. GetMd5ResByIndex reads the base-resource MD5 list or the regular
 * one, depending on AppStateSaved.isWithBaseRes. IsConfigValid checks that the required URLs and
 * versions are present.
 */
package com.alterio.autoupdate;

import java.io.File;

public class XMLConfig {
	
	public static final String ISCLEAN = "config/clean.txt";
	public static final String RES_DIR = "res";
	public static final String CONFIG_DIR = "config";
	public static final String LOCALSERVERSINI = CONFIG_DIR + "/" + "Servers.ini";
	public static final String VERSION_OF_RES_PKG = CONFIG_DIR + "/" + "version.txt";
	public static final String ISFIRST = CONFIG_DIR + "/" + "isFirst11.txt";
	public static final String ISFIRST_BASE = CONFIG_DIR + "=" + "/" + "isBaseFirst11.txt";
	public static final String VERSIONFILENAME = CONFIG_DIR + "/" + "version8.txt";
	public static final String ALL_ZIP = "all.zip"; //整包
	public static final String EXT_RES_ALL_ZIP = "extall.zip"; //带基础素材整包
	public static final String BASEALL_ZIP = "baseall.zip"; //基础素材整包
	
	public static String isFirst;
	
	/**
	 * These names are mutable, but ASSETSALLRES is built from DIR2 when the class loads and
	 * dirbase from both when an instance is created, so later changes do not reach those values.
	 */
	public static String DIR1 = "xuanqu";
	public static String DIR2 = "lwts";
	
	public static final String CLEAN_NAME_ZIP = "config/*.zip";
	public static final String CLEAN_NAME_ZIP_ = "config/*.zip_";
	public static final String CLEAN_NAME_ZIP_CONFIG = "config/*.zip_config";
	
	public static final String ASSETSALLRES = XMLConfig.DIR2 + File.separator
			+ "all.zip";
	
	public static final String ASSETSALLRES_BASE = XMLConfig.DIR2 + File.separator
			+ "baseall.zip";
	
	public String[] sectionIp;
	public String[] sectionName;
	public String UploadIp = "";
	public String UploadPort = "";
	public String DownloadIp = "";
	public String DownloadPort = "";
	
	public String		verurl = "";
	public String		apkurl = "";
	public String		resurl = "";
	
	public String       allresurl = "";
	
	public int 			svrapkver = 0;
	public int     		svrresver = 0;
	public int  		baseResVersionAll = 0;
	
	public String		testverurl = "";

	/**
	 * With "/" as separator this is "/xuanqu/lwts/".
	 */
	public String                   dirbase = File.separator + DIR1
			+ File.separator + DIR2 + File.separator;

	public int nIsServerMaintain = 0;
	public String strServerMaintain = "";
	
	public int nIsServerOpen = 1;
	public String strServerOpen = "";
	
	public int allresver = 0;
	
	public String feedbackUrl = "";
	
	public String serverip = "";
	
	public String md5Apk = "";
	
	public String md5AllRes = "";
	
	public int	        curresver = 0;

	public int	        iver = 0;
	
	public int nDownloadSpeed = 0;
	
	public String curdownloadurl = "";
	
	public int section = 0;
	
	public int baseIVersion = 0;
	
	public int 			baseResVersionUpdated = 0;
	/**
	 * Indexed from 1 to svrresver, with slot 0 unused, so it needs at least svrresver + 1 entries;
	 * md5BaseResUpdated likewise runs 1 to baseResVersionUpdated.
	 */
	public String[]                md5Res;
	
	public String[]                md5BaseResUpdated;
	
	public String				ApkTempFile;
	
	public String   apkUrlBase = "";
	public String   md5ApkBase = "";
	
	public String   extResUrl = ""; //带基础素材整包下载链接
	public String   baseResUrl = ""; //基础素材整包下载链接
	public String   md5ExtResAll = ""; //带基础素材整包MD5
	public String   md5BaseResAll = ""; //基础素材整包MD5
	
	public String   loginUrl = "";
	public String   billUrl = "";
	
	public int      picsize;
	public String   picurl;
	/**
	 * Empty by default, so the splash loops in WelcomeLoadingView run zero times until the array
	 * is filled.
	 */
	public String[] md5Pic = new String[0];
	
	public void AddCurVer() {
		curresver++;
	}
	
	public String GetMd5ResByIndex(int i) {
		// Example without base resources and svrresver = 3: i = 1 to 3 returns md5Res[i], while i
		// = 0 or 4 falls through to null.
		if (AppStateSaved.isWithBaseRes()) 
		{
			if (i >= 1 && i <= baseResVersionUpdated) 
			{
				return md5BaseResUpdated[i];
			}
		} 
		
		else 
		{
			if (i >= 1 && i <= svrresver) 
			{
				return md5Res[i];
			}
		}

		return null;
	}

	public String GetResUrl() {
		return resurl;
	}

	public boolean IsConfigValid() {
		// apkurl, dirbase and resurl must be non-empty and svrapkver positive, while svrresver and
		// curresver may be zero but not negative.
		if (apkurl.length() <= 0 || dirbase.length() <= 0
				|| resurl.length() <= 0 || svrapkver <= 0 || svrresver < 0
				|| curresver < 0) {
			return false;
		}
		return true;
	}
}
