/*
 * Two static lookups for the download code: one builds a per-package service action by appending a
 * fixed suffix, and the other maps numeric download error codes to string resources.
 */
package unnamed;

import com.pauloq.translate.R;

public class DownloadHelper {

	public static String getServiceAction(String pkgName) {
		return pkgName + ".download.handler_service";
	}

	/**
	 * Any code not listed, including negative ones, falls back to the unknown-error string; 0 maps
	 * to the OK string.
	 */
	public static int getErrorStringRes(int errorCode) {
		switch (errorCode) {

		case 0:
			return R.string.http_error_ok;

		case 801701:
			return R.string.http_error_bad_request;

		case 801801:
			return R.string.http_error_sd_not_ready;
			
		case 801816:
			return R.string.http_error_file_create_failed;

		case 801812:
			return R.string.http_error_file_not_found;
			
		case 801815:
			return R.string.http_error_file_write_exception;
			
		case 801814:
			return R.string.http_error_file_read_exception;
			
		case 801813:
			return R.string.http_error_file_is_empty;
			
		}

		return R.string.http_error_unknown;
	}
	
}
