package com.example.plasmaplanner.model;

public enum FieldType {
    TEXT,
    NUMBER
}
