/*
 * Declares an empty bean type with no fields or methods.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

public class ImageSelectBean {
}
