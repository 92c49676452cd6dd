package com.example.achc.achcywapptest.entity;

/** Declared by SelectEntrustActivity as a field; nothing reads it. */
public class SelectEntrustZtFilterEntity {
}
