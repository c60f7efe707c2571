/*
 * Holds one query variable: a name, a reference time as epoch milliseconds, a duration string and
 * Udf parameters. Constructors take the reference time as a Long, a Date, or text parsed with a
 * caller-supplied SimpleDateFormat pattern. The shorter overloads delegate with a null udf.
 */
package cn.com.dorrario.sc.obj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QueryVar {
	private String name;/* 指标名称中@标识后面的部分，如feature_name@udf中的udf */
	private Long ref;/* 时间参考点，由传进的参考时间转换而来 */
	private String dur;/* referencetime+eventtime影响窗口的范围 */
	private Udf udf; /* udf 参数 */

	public QueryVar(String name, Long ref, String duration, Udf udf) {
		super();
		this.name = name;
		this.ref = ref;
		this.dur = duration;
		this.udf = udf;
	}

	public QueryVar(String name, String referencetime, String referenceDateTimeFormat, String duration, Udf udf)
			throws ParseException {
		super();
		this.name = name;
		// Parses with the JVM's default time zone; text not matching the pattern throws
		// ParseException.
		Date date = new SimpleDateFormat(referenceDateTimeFormat).parse(referencetime);
		this.ref = date.getTime();
		this.dur = duration;
		this.udf = udf;
	}

	public QueryVar(String name, Date referencetime, String duration, Udf udf) {
		super();
		this.name = name;
		// referencetime must be non-null.
		this.ref = referencetime.getTime();
		this.dur = duration;
		this.udf = udf;
	}

	public QueryVar(String name, Long ref, String duration) {
		this(name, ref, duration, null);
	}

	public QueryVar(String name, String referencetime, String referenceDateTimeFormat, String duration) throws ParseException {

		this(name, referencetime, referenceDateTimeFormat, duration, null);
	}

	public QueryVar(String name, Date referencetime, String duration) {
		this(name, referencetime, duration, null);
	}

	/**
	 * Name only; time, duration and udf stay null.
	 */
	public QueryVar(String name) {
		super();
		this.name = name;
		this.ref = null;
		this.dur = null;
		this.udf = null;
	}

	public QueryVar() {
		super();
	}

	public QueryVar(QueryVar another) {
		// A null source leaves every field null; a non-null source must have a non-null name.
		if (another != null) {
			this.name = new String(another.name);
			this.ref = another.ref == null ? null : new Long(another.ref);
			this.dur = another.dur == null ? null : new String(another.dur);
			this.udf = another.udf == null ? null : new Udf(another.udf);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getRef() {
		return ref;
	}

	public void setRef(Long ref) {
		this.ref = ref;
	}

	public String getDur() {
		return dur;
	}

	public void setDur(String dur) {
		this.dur = dur;
	}

	public Udf getUdf() {
		return udf;
	}

	public void setUdf(Udf udf) {
		this.udf = udf;
	}
}
