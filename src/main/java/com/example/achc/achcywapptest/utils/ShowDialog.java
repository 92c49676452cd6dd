package com.example.achc.achcywapptest.utils;

/** Declared by CustomListActivity as a field; nothing uses it. */
public class ShowDialog {
}
