package com.bratara.MTSafe.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * 日期 工具类
 */
public final class DateTools {
	
	public static int TYPE_DATE = 0;
	
	public static int TYPE_TIME = 1;
	
	public static int TYPE_DATETIME = 2; 
	
	/**
	 * 按照指定的数值来计算日期
	 * @param date 参考日期
	 * @param iDay 计算天数 正数表示往后算，负数表示往前算
	 * @return 计算后的日期
	 */
	public static Date calculateByDate(Date date, int iDay) {
		return calculate(date, Calendar.DATE, iDay);
	}
	
	/**
	 * 按照指定的数值来计算日期
	 * @param aDate 参考日期
	 * @param iMin 计算分钟数 正数表示往后算，负数表示往前算
	 * @return 计算后的日期
	 */
	public static Date calculateByMinute(Date aDate, int iMin) {
		return calculate(aDate, Calendar.MINUTE, iMin);
	}
	
	/**
	 * 按照指定的数值来计算日期
	 * @param aDate 参考日期
	 * @param iYear 计算的年数 正数表示往后算，负数表示往前算
	 * @return 计算后的日期
	 */
	public static Date calculateByYear(Date aDate, int iYear) {
		return calculate(aDate, Calendar.YEAR, iYear);
	}
	
	/**
	 * 按照指定的数值来计算日期
	 * @param aDate 参考日期
	 * @param iDiff 计算的数值 正数表示往后算，负数表示往前算
	 * @param iType 计算类型 秒，分，日等
	 * @return 计算后的日期
	 */
	private static Date calculate(Date aDate, int iType, int iDiff) {
		// A null date gives null. Calendar.add keeps the result valid, e.g. a leap day plus one
		// year lands on 28 February.
		Date newDate = null;
		if (aDate == null) return newDate;
		Calendar calStart = new GregorianCalendar();
		calStart.setTime(aDate);
		calStart.add(iType, iDiff);
		newDate = calStart.getTime();
		return newDate;
	}
	
	/**
	 * 把日期转换为字符串
	 * @param aMask 转换规则
	 * @param aDate 待转换的时间
	 * @return 转换后的字符串符合aMask 格式
	 */
	public static String date2Str(String aMask, Date aDate) {
		SimpleDateFormat df = null;
		String returnValue = null;
		// A null or empty mask, or a null date, gives null; formatting uses the default locale.
		if (aMask == null || "".equals(aMask)) return returnValue;
		if (aDate == null) return returnValue;
		df = new SimpleDateFormat(aMask);
		returnValue = df.format(aDate);
		
		return (returnValue);
	}
	
	/**
	 * 日期转换字符串
	 * @param date 需要转换的日期
	 * @param stringStyle 字符串的格式，为TYPE_开头的常量
	 * @return 转换后的字符串
	 */
	public static String date2StringPlus(Date date,int stringStyle){
		//判断是中文还是英文的
		String language = Utility.getLocaleLanguage();
		String format;
		// Any language containing "zh" gets numeric patterns; all others get abbreviated month
		// names. A null date gives "" here, unlike date2Str.
		if(language.toLowerCase().indexOf("zh")>=0)
		{
			if(stringStyle == TYPE_DATE){
				format = "yyyy-MM-dd";
			}
			else if(stringStyle == TYPE_TIME){
				format = "HH:mm:ss";
			}
			else{
				format = "yyyy-MM-dd HH:mm:ss";
			}
		}
		else
		{
			if(stringStyle == TYPE_DATE){
				format = "MMM dd,yyyy";
			}
			else if(stringStyle == TYPE_TIME){
				format = "HH:mm:ss";
			}
			else{
				format = "MMM dd,yyyy HH:mm:ss";
			}
		}
		SimpleDateFormat df = null;
		String returnValue = "";
		if (format == null || "".equals(format)) return returnValue;
		if (date == null) return returnValue;
		df = new SimpleDateFormat(format);
		returnValue = df.format(date);
		
		return (returnValue);
	}
	
	/**
	 * 日期转换字符串
	 * @param date 需要转换的日期
	 * @return 转换后的字符串
	 */
	public static String date2String(Date date){
		SimpleDateFormat dateFormat;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(date == null){
			return null;
		}else{
			String requestStr = dateFormat.format(date);		
			return requestStr;
		}	
	}
	/**
	 * 获取前台JS 的日期格式
	 * @param date
	 * @return String 前台JS 使用的日期格式
	 */
	public static String getFormatDateString(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        simpleDateFormat.applyPattern("Z");
        // E.g. 1000 ms in a UTC+8 default zone gives "/Date(1000+0800)/". A null date throws.
        String time = date.getTime() + simpleDateFormat.format(date);
        return String.format("/Date(%s)/", time);
    }
	/**
	 * 把java.util.Date转换为指定格式的字符串
	 * @param aMask 转换规则
	 * @return 转换后的字符串符合aMask 格式
	 */
	public static String date2String(String aMask) {
		return (date2Str(aMask, new Date()));
	}	
	
	public static int dayOfWeek() {
		Calendar calendar = new GregorianCalendar();
		// Calendar counts Sunday as 1 through Saturday as 7.
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * 取得系统定义的所有的时区列表
	 * @return 系统所有时区ID列表
	 */
	public static String[] fecthAllTimeZoneIds() {
		Vector<String> v = new Vector<String>();
		String[] ids = TimeZone.getAvailableIDs();
		for(int i=0; i<ids.length; i++) {
			v.add(ids[i]);
		}
		Collections.sort(v, String.CASE_INSENSITIVE_ORDER);
		// The sorted names are copied back into the array returned by getAvailableIDs.
		v.copyInto(ids);
		return ids;
	}
	
	/**
	 * 时区转换
	 * @param srcFormater 当前时间的格式
	 * @param srcDateTime 当前的时间
	 * @param dstFormater 目标时区的时间格式
	 * @param dstTimeZoneId 前台显示时区
	 * @return 调整当前时区的时间字符串
	 */
	public static String string2Timezone(String srcFormater, String srcDateTime, String dstFormater, String dstTimeZoneId) {
		String s = null;
		
		if(srcFormater==null || "".equals(srcFormater)) return s;
		if(srcDateTime==null || "".equals(srcDateTime)) return s;
		if(dstFormater==null || "".equals(dstFormater)) return s;
		if(dstTimeZoneId==null || "".equals(dstTimeZoneId)) return s;
		SimpleDateFormat sdf = new SimpleDateFormat(srcFormater);
		try {
			int diffTime = getDiffTimeZoneRawOffset(dstTimeZoneId);
			Date d = sdf.parse(srcDateTime);
			long nowTime = d.getTime();
			// Shifts by the default raw offset minus the target raw offset, e.g. default UTC+8 and
			// target UTC gives 28800000 ms earlier. Raw offsets ignore daylight saving. A parse
			// failure gives null.
			long newNowTime = nowTime-diffTime;
			Date d1 = new Date(newNowTime);
			s = date2Str(dstFormater, d1);
		}
		catch(ParseException ignore) {
			// ignore
		}
		
		return s;
	}
	
	/**
	 * 字符串转换时区
	 * @param srcFormater 当前时间的格式
	 * @param d 当前的时间
	 * @return 调整当前时区的时间字符串
	 */
	public static String stringToTimeZone(String srcFormater, Date d) {
		String s = null;
		
		if(srcFormater==null || "".equals(srcFormater)) return s;
		if(d == null) return s;
		
		SimpleDateFormat sdf = new SimpleDateFormat(srcFormater);
			// The instant is not shifted; only the format is applied.
			long nowTime = d.getTime();
			Date d1 = new Date(nowTime);
			s = date2Str(srcFormater, d1);
		
		return s;
	}
	
	/**
	 * 获得系统默认时区和格林尼治时间的时间差
	 * @return 默认时区和格林尼治时间的时间差
	 */
	private static int getDefaultTimeZoneRawOffset() {
		return TimeZone.getDefault().getRawOffset();
	}
	
	private static int getTimeZoneRawOffset(String timeZoneId) {
		return TimeZone.getTimeZone(timeZoneId).getRawOffset();
	}
	
	/**
	 * 获得前台显示时区和系统默认显示时区和格林尼治时间的时间差
	 * @param nowTimeZoneid 前台显示时区的ID号
	 * @return 默认时区和当前时区的时间差
	 */
	private static int getDiffTimeZoneRawOffset(String nowTimeZoneid)
	{
		// An unknown ID resolves to GMT, offset 0.
		return TimeZone.getDefault().getRawOffset() - TimeZone.getTimeZone(nowTimeZoneid).getRawOffset();
	}
	
	/**
	 * 时区转换, 时间格式缺省为yyyy-MM-dd HH:mm:ss
	 * @param srcDateTime 当前的时间
	 * @param nowTimeZoneId 前台显示时区
	 * @return 调整当前时区的时间字符串
	 */
	public static String string2TimezoneDefault(String srcDateTime, String nowTimeZoneId) {
		return string2Timezone("yyyy-MM-dd HH:mm:ss", srcDateTime, "yyyy-MM-dd HH:mm:ss", nowTimeZoneId);
	}
	
	/**
	 * 把系统时间转换为国际标准时间
	 * @param dateTime 系统时间
	 * @return GMT时间
	 */
	public static Date ToLocalTime(Date dateTime)
	{
		long nowTime = dateTime.getTime();
		// Subtracts the default raw offset, e.g. UTC+8 moves the instant 8 hours earlier.
		long newNowTime = nowTime-getDefaultTimeZoneRawOffset();
		Date d1 = new Date(newNowTime);
		return d1;
	}
	
	/**
	 * 把国际标准时间转换为系统时间
	 * @param dateTime 国际标准(GMT)时间
	 * @return 系统时间
	 */
	public static Date ToGMTTime(Date dateTime)
	{
		long nowTime = dateTime.getTime();
		long of = getDefaultTimeZoneRawOffset();
		// Adds the default raw offset, e.g. UTC+8 moves the instant 8 hours later.
		long newNowTime = nowTime+of;
		Date d1 = new Date(newNowTime);
		return d1;
	}
	
	/** 
	* 两个时间差(天). 
	*  
	* @param date1 
	*            时间1 
	* @param date2 
	*            时间2 
	* @return 返回相差天数 
	*/  
	public static int dateDiff(Date date1,Date date2){
	long lTime1=date1.getTime();  
	long lTime2=date2.getTime();  
	// Whole days of 86400000 ms, truncated toward zero, e.g. 36 hours gives 1; date2 before date1
	// gives a negative count.
	int iDays = (int) ((lTime2-lTime1) / (24 * 60 * 60 * 1000));     
	return iDays; 
	} 
	
	/**
	 * 返回系统当前的时间
	 * @return
	 */
	public static Date getNow(){
		Date now = new Date( System.currentTimeMillis());		
		return now;
	}
	/**
	 * 返回当天的开始时间
	 * @return
	 */
	public static Date getNowFrom(){
		Date now = new Date( System.currentTimeMillis());	
		// Milliseconds keep their current value, so the result can be up to 999 ms past midnight.
		now.setHours(0);
		now.setMinutes(0);
		now.setSeconds(0);
		return now;	
	}
	/**
	 * 返回当天的结束时间
	 * @return
	 */
	
	public static Date getNowTo(){
		
		Date now = new Date( System.currentTimeMillis());
		// Milliseconds keep their current value.
		now.setHours(23);
		now.setSeconds(59);
		now.setMinutes(59);
		return now;		
	}
	
	/**
	 * 返回指定月份来计算的日数；
	 * @param date
	 * @return
	 */
	public static int lastDayOfMonth( Date date ){
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.set(Calendar.DATE, 1);
	    // roll stays within the month, so day 1 minus one wraps to the last day, e.g. 29 in a leap
	    // February.
	    cal.roll(Calendar.DATE, -1);
	    return cal.getTime().getDate();
	}
	/**
	 * 根据指定的月数来获取月数
	 * @param date
	 * @param month
	 * @return
	 */
	public static Date addMonth(Date date ,int month){
		 // Time of day is dropped. The month changes by month, so month 1 gives the next month.
		 Date result = new Date(date.getYear(),date.getMonth(),date.getDate());
		 // Date is lenient, so day 31 moved into a 30-day month spills over to the 1st of the next
		 // month.
		 result.setMonth(result.getMonth()+month);
		 return result;
	}
	
}
