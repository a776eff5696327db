/*
 * Holds one appointment's data for display: start and end times, course type, hint, record note,
 * and member, course and count fields. Only the constructor writes fields and only the getters
 * read them, so any field it skips keeps its Java default of 0 or null.
 */
package com.cyvinix.fitness.data;

import java.util.Date;

public class Appointment {
	public static int APPOINT_MODE = 0;
	public static int FINISHED_MODE = 1;
	
	private int id;

	private int memberId;

	private String courseType;
	private int courseCount;
	private int number;

	private String hint;
	private String record;

	private Date bespeakTime = null;

	private int courseId;
	private Date mEnd = null;

	private int status;

	private String name;
	private String headPhoto;
	private String mobilePhone;


	/**
	 * Copies only the two times, course type, hint and note as given; id, memberId, counts,
	 * status, name and photo stay at their defaults.
	 */
	public Appointment(Student mem, Date b_time, Date d_end,
			String course_type, String hint, String note) {
		super();

		bespeakTime = b_time;
		this.mEnd = d_end;
		this.courseType = course_type;

		this.hint = hint;
		this.record = note;
	}

	public int getId() {
		return id;
	}

	public int getMemberId() {
		return memberId;
	}

	public String getCourseType() {
		return courseType;
	}

	public String getHint() {
		return hint;
	}

	public String getRecord() {
		return record;
	}

	public Date getBespeakTime() {
		return bespeakTime;
	}

	public int getCourseId() {
		return courseId;
	}

	public Date getEnd() {
		return mEnd;
	}

	public String getName() {
		return name;
	}

	public int getCourseCount() {
		return courseCount;
	}

	public int getNumber() {
		return number;
	}

	public String getHeadPhoto() {
		return headPhoto;
	}

	public int getStatus() {
		return status;
	}

}
