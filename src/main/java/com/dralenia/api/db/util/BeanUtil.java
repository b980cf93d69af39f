/*
 * Reflection and value-conversion helpers for moving data between JavaBeans and SQL text.
 * Properties are read and written through java.beans.PropertyDescriptor, with convertValue
 * reconciling numeric and date types and parseDecimalPlace limiting digits on reads;
 * getValueFormat turns Java values into quoted SQL literals. Failures in the bean and invokeMethod
 * helpers are printed and rethrown as SQLException carrying only the message, while the logger
 * helpers print and swallow them.
 */
package com.dralenia.api.db.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

public class BeanUtil {
    /**
     * These formatters are shared static state; getValueFormat, their only user here, is
     * synchronized so concurrent calls never use a SimpleDateFormat at the same time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
	    "yyyy-MM-dd");
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
	    "yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
	    "HH:mm:ss");


    /**
     * java.sql Timestamp, Time and Date have no no-argument constructor, so they are created
     * holding the current time; any other class needs an accessible no-argument constructor for
     * newInstance.
     */
    public static Object createObject(Class c)throws SQLException{
	try{
	    if (c.getName().equals("java.sql.Timestamp")){
		return new Timestamp(System.currentTimeMillis());
	    }else if (c.getName().equals("java.sql.Time")){
		return new Time(System.currentTimeMillis());
	    }else if (c.getName().equals("java.sql.Date")){
		return new Date(System.currentTimeMillis());
	    }else
		return c.newInstance();		
	}catch(Exception e){
	    e.printStackTrace();
	    throw new SQLException(e.getMessage());
	}
    }

    /**
     * A null target, property name or value is logged at debug level and ignored, so a null can
     * never be written through this method.
     */
    public static void setObjectValue(Object obj, String propertyName, Object value) throws SQLException{
	try{
	    if (obj == null){
		DBUtil.debug("Set Property, Object is null!");
		return;
	    }
	    if (propertyName == null){
		DBUtil.debug("Set Property, property is null!");
		return;		
	    }
	    if (value == null){
		DBUtil.debug("Set Property, Value is null!");
		return;		
	    }	    
	    // This PropertyDescriptor constructor requires both a getter and a setter, and the
	    // getter's return type drives conversion: a Long 5 written to an int property differs from
	    // int.class and becomes Integer 5 via convertValue. Non-numeric values pass unconverted.
	    PropertyDescriptor pd  = new PropertyDescriptor(propertyName, obj.getClass());
	    if (value instanceof Number && !pd.getReadMethod().getReturnType().equals(value.getClass()))
		value = convertValue(value, pd.getReadMethod().getReturnType());
	    pd.getWriteMethod().invoke(obj, new Object[]{value});
	    pd = null;
	}catch(Exception e){
	    e.printStackTrace();
	    throw new SQLException(e.getMessage());
	}
    }

    public static Object getObjectValue(Object obj, String propertyName) throws SQLException {
	Object o = null;
	PropertyDescriptor pd =null;
	try{
		pd  = new PropertyDescriptor(propertyName, obj.getClass());
		o = pd.getReadMethod().invoke(obj);
		pd = null;
	}catch(Exception e){
	    e.printStackTrace();
	    throw new SQLException(e.getMessage());
	}
	return o;
    }

    /**
     * Converts to returnType when the class differs, then trims with parseDecimalPlace when either
     * limit is positive; e.g. Double 3.14159 with returnType null, totalDigits 0 and
     * fractionDigits 2 returns 3.14. A null value skips both steps.
     */
    public static Object getObjectValue(Object obj, String propertyName, Class returnType, int totalDigits, int fractionDigits) throws SQLException {
	Object o = null;
	PropertyDescriptor pd =null;
	try{
		pd  = new PropertyDescriptor(propertyName, obj.getClass());
		o = pd.getReadMethod().invoke(obj);
		if (o != null && returnType != null && !o.getClass().equals(returnType)){
		     o = convertValue(o, returnType);
		}
		if (o != null && (totalDigits > 0 || fractionDigits > 0))
		    o = parseDecimalPlace(o, totalDigits, fractionDigits);
		pd = null;
	}catch(Exception e){
	    e.printStackTrace();
	    throw new SQLException(e.getMessage());
	}
	return o;
    }


  
    /**
     * The lookup needs a public method whose parameter type is exactly the argument's runtime
     * class, so setX(int) is not found for an Integer and the failure surfaces as SQLException.
     * Method.invoke returns null for void methods, so both branches yield the same result.
     */
    public static Object invokeMethod(Object obj, String methodName, Object parameter) throws SQLException
    {
    	Object returnValue = null;
    	try{
    		Method m = obj.getClass().getMethod(methodName, parameter==null? null: parameter.getClass());
    		if (m!=null)
    		{
    			if (!m.getReturnType().equals(Void.class))
    			{
    				returnValue = m.invoke(obj, parameter);
    			}else{
    				m.invoke(obj, parameter);
    			}
    		}
    	}catch(Exception e){
    	    e.printStackTrace();
    	    throw new SQLException(e.getMessage());
    	}
    	return returnValue;
    }
    /**
     * Calls a public method taking one Object with the message; any Exception is printed and
     * swallowed and null is returned, so a failed call never propagates. The overload below does
     * the same for (Object, Throwable).
     */
    public static Object invokeLoggerObject(Object obj, String methodName, String message)
    {
    	Object returnValue = null;
    	try{
    		Method m = obj.getClass().getMethod(methodName, Object.class);
    		if (m!=null)
    		{
    			if (!m.getReturnType().equals(Void.class))
    			{
    				returnValue = m.invoke(obj, message);
    			}else{
    				m.invoke(obj, message);
    			}
    		}
    	}catch(Exception e){
    	    e.printStackTrace();
    	}
    	return returnValue;
    }
    public static Object invokeLoggerObject(Object obj, String methodName, String message, Throwable t)
    {
    	Object returnValue = null;
    	try{
    		Method m = obj.getClass().getMethod(methodName, new Class[]{Object.class, Throwable.class});
    		if (m!=null)
    		{
    			if (!m.getReturnType().equals(Void.class))
    			{
    				returnValue = m.invoke(obj, message, t);
    			}else{
    				m.invoke(obj, message, t);
    			}
    		}
    	}catch(Exception e){
    	    e.printStackTrace();
    	}
    	return returnValue;
    }
    

    
    
    /**
     * Convert given value to string format for SQL statement<br>
     * Number Type will return directly<br>
     * String will add " for head and tail<br>
     * Collection: list of each item by recursively call this function<br>
     * @return String of given vale 
     */
    public static synchronized String getValueFormat(Object value){
	// Null returns Java null, not the text NULL; inside a collection StringBuffer appends it as
	// "null".
	if (value==null) return null;	
	if (value instanceof Number)
	    return value.toString();
	// Backslashes are doubled before quotes are escaped, otherwise the backslash added before each
	// quote would itself be doubled; e.g. a"b\c becomes "a\"b\\c".
	if (value instanceof String)
	    return "\""+value.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"")+"\"";
	if (value instanceof Calendar){
	    return "\""+dateTimeFormat.format(((Calendar)value).getTime())+"\"";
	}
	// A Timestamp is a java.util.Date but neither java.sql Date nor Time, so it is formatted here
	// with the date-time pattern.
	if (value instanceof java.util.Date && !(value instanceof Date) && !(value instanceof Time)){
	    return "\""+dateTimeFormat.format(((java.util.Date)value))+"\"";
	}
	if (value instanceof Date){
	    return "\""+dateFormat.format(((Date)value))+"\"";
	}
	if (value instanceof Timestamp){
	    return "\""+dateTimeFormat.format(((Timestamp)value))+"\"";
	}
	if (value instanceof Time){
	    return "\""+timeFormat.format(((Time)value))+"\"";
	}	

	// Elements are formatted recursively and joined with ", " inside parentheses, e.g. [1, "x"]
	// gives (1, "x"); an empty collection gives () and nested collections nest parentheses.
	if (value instanceof Set){
	    Object[] objs = ((Set)value).toArray(); 
	    StringBuffer buf = new StringBuffer();
	    buf.append("(");
	    for (int i=0; i< objs.length; i++){
		if (i > 0) buf.append(", ");
		buf.append(getValueFormat(objs[i]));
	    }		
	    buf.append(")");
	    return buf.toString();	    
	}
	if (value instanceof Collection){
	    Object[] objs = ((Collection)value).toArray(); 
	    StringBuffer buf = new StringBuffer();
	    buf.append("(");
	    for (int i=0; i< objs.length; i++){
		if (i > 0) buf.append(", ");
		buf.append(getValueFormat(objs[i]));
	    }		
	    buf.append(")");
	    return buf.toString();	    
	}
	return "\""+value.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"")+"\"";
    }  
   
    /**
     * Primitive int truncates through double (7.9 gives 7); double and float parse the number's
     * text; short and long drop the fraction via BigDecimal and throw ArithmeticException when out
     * of range (70000 to short). Any other target, Integer included, uses its String constructor
     * on the value's text. Non-numeric, non-date values return unchanged.
     */
    public static Object convertValue(Object value, Class type) throws Exception
    {
	if (value instanceof Number)
	{
	    if (type.equals(int.class))
	    {
		value = new Integer(new Double(value.toString()).intValue());
	    }else if (type.equals(double.class))
	    {
		value = new Double(value.toString());
	    }else if (type.equals(float.class))
	    {
		value = new Float(value.toString());
	    }else if (type.equals(short.class) || type.equals(Short.class))
	    {
		value = new Short(new BigDecimal(value.toString()).toBigInteger().shortValueExact());
	    }else if (type.equals(long.class) || type.equals(Long.class))
	    {
		value = new Long(new BigDecimal(value.toString()).toBigInteger().longValueExact());
	    }else if (value instanceof BigDecimal)
	    {
		value = type.getConstructor(new Class[]{String.class}).newInstance(new Object[]{value.toString()});
	    }else if (value instanceof BigInteger)
	    {
		value = type.getConstructor(new Class[]{String.class}).newInstance(new Object[]{value.toString()});
	    }else if (value instanceof Long)
	    {
		value = type.getConstructor(new Class[]{String.class}).newInstance(new Object[]{value.toString()});
	    }else if (value instanceof Integer)
	    {
		value = type.getConstructor(new Class[]{String.class}).newInstance(new Object[]{value.toString()});
	    }else if (value instanceof Short)
	    {
		value = type.getConstructor(new Class[]{String.class}).newInstance(new Object[]{value.toString()});
	    }else if (value instanceof Float)
	    {
		value = type.getConstructor(new Class[]{String.class}).newInstance(new Object[]{value.toString()});
	    }else{
		value = type.getConstructor(new Class[]{String.class}).newInstance(new Object[]{value.toString()});
	    }
	}else if (value instanceof java.util.Date){
	    if (type.equals(Timestamp.class)){
		    value = new Timestamp(((java.util.Date)value).getTime());
		}else if (type.equals(Date.class)){
		    value = new Date(((java.util.Date)value).getTime());
		}else if (type.equals(Time.class)){
		    value = new Time(((java.util.Date)value).getTime());
		}
	}else if (value instanceof Date){
	    if (type.equals(Timestamp.class)){
		value = new Timestamp(((Date)value).getTime());
	    }else if (type.equals(java.util.Date.class)){
		value = new java.util.Date(((Date)value).getTime());
	    }else if (type.equals(Time.class)){
		value = new Time(((Date)value).getTime());
	    }
	}else if (value instanceof Timestamp){
	    if (type.equals(Date.class)){
		value = new Timestamp(((Timestamp)value).getTime());
	    }else if (type.equals(java.util.Date.class)){
		value = new java.util.Date(((Timestamp)value).getTime());
	    }else if (type.equals(Time.class)){
		value = new Time(((Timestamp)value).getTime());
	    }
	}else if (value instanceof Time){
	    if (type.equals(Date.class)){
		value = new Timestamp(((Time)value).getTime());
	    }else if (type.equals(java.util.Date.class)){
		value = new java.util.Date(((Time)value).getTime());
	    }else if (type.equals(Time.class)){
		value = new Time(((Time)value).getTime());
	    }
	}
	return value;
    }

    /**
     * Formats the number with NumberFormat and parses the text back into the same type, BigDecimal
     * returning as Double. Locale.US keeps '.' as separator and disabled grouping avoids commas,
     * so the parse succeeds; e.g. 3.14159 with fractionDigits 2 gives 3.14, and totalDigits 3
     * keeps only the lowest three integer digits, turning 12345 into 345. Unmatched types return
     * unchanged.
     */
    public static Object parseDecimalPlace(Object o, int totalDigits, int fractionDigits){
	NumberFormat format = NumberFormat.getInstance(Locale.US);
	if (totalDigits > 0)
	    format.setMaximumIntegerDigits(totalDigits);
	format.setMaximumFractionDigits(fractionDigits);
	format.setGroupingUsed(false);

	if (o instanceof Float){
	    return new Float(format.format(((Number)o).floatValue()));
	}else if (o instanceof Double){
	    return new Double(format.format(((Number)o).doubleValue()));
	}else if (o instanceof Integer){
	    return new Integer(format.format(((Number)o).intValue()));
	}else if (o instanceof Long){
	    return new Long(format.format(((Number)o).longValue()));
	}else if (o instanceof Short){
	    return new Short(format.format(((Number)o).shortValue()));
	}else if (o instanceof BigDecimal){
	    return new Double(format.format(((Number)o).doubleValue()));
	}else if (o instanceof BigInteger){
	    return new BigInteger(format.format(o));
	}else if (o.getClass().equals(int.class)){
	    return format.format(((Number)o).intValue());
	}else if (o.getClass().equals(double.class)){
	    return format.format(((Number)o).doubleValue());
	}else if (o.getClass().equals(float.class)){
	    return format.format(((Number)o).floatValue());
	}else if (o.getClass().equals(long.class)){
	    return format.format(((Number)o).longValue());
	}else if (o.getClass().equals(short.class)){
	    return format.format(((Number)o).shortValue());
	}
	return o;
	
    }
	
}
