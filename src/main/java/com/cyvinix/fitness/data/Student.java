/*
 * Holds one student's profile, filled either by the full constructor or, through the no-argument
 * one, by Gson when student lists are parsed.
 */
package com.cyvinix.fitness.data;

public class Student {
	
	private int id;
	private String name;
	private String headPhoto;
	private int age;
	private int sex;
	private String phoneNumber;
	private String location;
	private int allCount;
	private int leftCount;
	
	/**
	 * Argument order differs from the fields: name, head photo, phone, then database id, sex, age
	 * and location.
	 */
	public Student(String n, String av, String tel, int dbId, int sex, int s_age, String s_location) {
		this.name = n;
		this.headPhoto = av;
		this.phoneNumber = tel;
		this.id = dbId;
		this.sex = sex;
		this.age = s_age;
		this.location = s_location;	
	}
	
	public Student() {
	}
		
	public String getName() {
		return name;
	}
	public String getHeadPhoto() {
		return headPhoto;
	}
	
	/**
	 * Gson fills this from the JSON key phoneNumber, the field's name.
	 */
	public String getMobilePhone() {
		return phoneNumber;
	}
	
	public String getLocation() {
		return location;
	}
	
	public int getId() {
		return id;
	}
	
	public int getAge() {
		return age;
	}
	
	public int getSex() {
		return sex;
	}
	
}
