/*
 * Static helpers with no shared state: they pick an activity transition animation, check network
 * connectivity, reformat a timestamp string to include the weekday, map integer or string codes to
 * Chinese display labels, find the external storage root, and write a Bitmap to a new PNG file.
 * Each method stands alone, so they can be called in any order.
 */
package com.bridavex.jmapp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.bridavex.jmapp.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具类
 *
 */
public class CommonTools {
	
	/**
	 * Direction 1 slides the new page in from the right and -1 from the left; any other value
	 * leaves the system default transition. Like any overridePendingTransition call, it only takes
	 * effect right after startActivity or finish.
	 */
	public static void pageJumpEffect(Activity targetActivity, int direction) {
		switch (direction) {
		case 1:// 向右切换
			targetActivity.overridePendingTransition(R.anim.mobile_right_enter,
					R.anim.modile_left_out);
			break;
		case -1:// 向左切換
			targetActivity.overridePendingTransition(R.anim.mobile_left_enter,
					R.anim.modile_right_out);
			break;
		}
	}
	
	/**
	 * 判断网络是否可用
	 * @param context Context
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// Returns true only when an active network exists, reports connected, and its state is
			// CONNECTED; a missing ConnectivityManager or no active network gives false.
			if (info != null && info.isConnected()) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public static String getFullDateWeekTime(String sDate) {
		String newDate = "";
		// The input must match yyyy-MM-dd HH:mm:ss, and the weekday name follows the default
		// locale; on a parse failure the message is printed and the empty string is returned.
		try {
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date myDate = formater.parse(sDate);
			// The same formatter object is reused, so the parsed Date is written back out with the
			// weekday (E) inserted between the date and the time.
			formater.applyPattern("yyyy-MM-dd E HH:mm:ss");
			newDate = formater.format(myDate);
		} catch (Exception e) {
			System.out.println("TimeUtil getFullDateWeekTime"
					+ e.getMessage());
		}
		
		return newDate;
	}

	/**
	 * 返回中文命名的年龄段
	 *
	 * @param type 代表年龄段的字符串（相当于id）
	 */
	public static String getGeneration(String type){
		String generation = "";
		// An unrecognised type returns the empty string, while a null type throws
		// NullPointerException from the string switch.
		switch (type){
			case "adult" :
				generation = "成人";
				break;
			case "elderly" :
				generation = "长者";
				break;
			case "child" :
				generation = "儿童";
				break;
			case "baby" :
				generation = "婴儿";
				break;
		}

		return generation;
	}

	/**
	 * 返回单机产品类型的中文名称
	 * @param orderSource 订单来源代码
	 * @return String
     */
	public static String getSingleType(int orderSource) {
		String single_type_title = "";
		switch (orderSource) {
			case 0:
				single_type_title = "电脑网页";
				break;
			case 1:
				single_type_title = "移动网页";
				break;
			case 2:
				single_type_title = "客服下单";
				break;
			case 3:
				single_type_title = "微信下单";
				break;
			case 8:
				single_type_title = "手机应用";
				break;
			// Any code besides 0, 1, 2, 3 and 8 falls into this generic label.
			default:
				single_type_title = "其他";
				break;
		}
		return single_type_title;
	}

	/**
	 * 返回游客类型的中文名称
	 */
	public static String getTravelerType(int type) {
		// Codes outside 1–4 return null, not an empty string, so callers must handle null.
		String traveler_type = null;
		switch (type) {
			case 1:
				traveler_type = "成人";
				break;
			case 2:
				traveler_type = "婴儿";
				break;
			case 3:
				traveler_type = "儿童";
				break;
			case 4:
				traveler_type = "长者";
				break;
		}

		return traveler_type;
	}

	/**
	 * 获取付款状态
	 */
	public static String getPayState(int state) {
		String pay_state = null;
		// Codes 3 and 4 share one label, and any unlisted code gets the abnormal-state label.
		switch (state) {
			case 2:
				pay_state = "待确认";
				break;
			case 3:
				pay_state = "待付款";
				break;
			case 4:
				pay_state = "待付款";
				break;
			case 5:
				pay_state = "待验证";
				break;
			case 6:
				pay_state = "已付款";
				break;
			case 7:
				pay_state = "交易完成";
				break;
			case 8:
				pay_state = "交易关闭";
				break;
			case 9:
				pay_state = "已验证";
				break;
			case 10:
				pay_state = "已退款";
				break;
			case 11:
				pay_state = "退款中";
				break;
			default:
				pay_state = "异常状态";
		}
		return pay_state;
	}


	/**
	 * 获取付款状态(订单)
	 */
	public static String getOrderPayState(int state) {
		String pay_state = null;
		// Unlike getPayState, this groups codes 2–5 under one label and 6, 7 and 9 under another.
		switch (state) {
			case 2:
				pay_state = "待付款";
				break;
			case 3:
				pay_state = "待付款";
				break;
			case 4:
				pay_state = "待付款";
				break;
			case 5:
				pay_state = "待付款";
				break;
			case 6:
				pay_state = "已付款";
				break;
			case 7:
				pay_state = "已付款";
				break;
			case 8:
				pay_state = "交易关闭";
				break;
			case 9:
				pay_state = "已付款";
				break;
			case 10:
				pay_state = "已退款";
				break;
			case 11:
				pay_state = "退款中";
				break;
			default:
				pay_state = "异常状态";
		}
		return pay_state;
	}

	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		// Returns null when external storage is not mounted.
		return sdDir == null ? null : sdDir.toString();

	}

	/**
	 * 将Bitmap保存到SDcard
	 * @param bitmap  Bitmap格式的图片
	 * @param fileName 文件名
	 * @return 保存成功时返回true，文件已存在或保存过程出错时返回false
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap,String fileName)
			throws IOException {
		boolean result = true;
		BufferedOutputStream os = null;
		try {
			File file = new File(fileName);
			// An existing file is never overwritten.
			if (file.exists()) {
				return false;
			} else {
				// A fileName with no separator gives -1 here, so substring throws; the Throwable
				// catch turns that into false.
				int end = fileName.lastIndexOf(File.separator);
				String dirPath = fileName.substring(0, end);
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs(); // 创建目录
				}
				file.createNewFile();
			}
			os = new BufferedOutputStream(new FileOutputStream(file));
			// The quality value of 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (Throwable e) {
			result = false;
		} finally {
			// Closing in finally flushes the buffered bytes, and a close failure also makes the
			// result false.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					result = false;
				}
			}
		}
		return result;
	}
	
}
