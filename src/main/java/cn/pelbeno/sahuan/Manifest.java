/*
 * Holds permission name strings for flashlight access and the push service.
 */
package cn.pelbeno.sahuan;

public final class Manifest {
	public static final class permission {
		public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
		public static final String sahuan = "getui.permission.GetuiService.cn.tazu.sahuan";
	}
}
