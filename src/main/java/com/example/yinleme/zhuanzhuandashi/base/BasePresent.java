/*
 * Empty presenter type that BaseActivity subclasses return from createPresenter.
 */
package com.example.yinleme.zhuanzhuandashi.base;

public class BasePresent {
}
