/*
 * Carries a serializable message whose kind field holds one of the five TYPE_ constants, 1 through
 * 5, plus optional payloads: a flag, a text, an int value and an arbitrary object. Each
 * constructor fills kind and a subset of the payloads. The rest keep Java defaults (false, 0,
 * null), so a reader must know from the kind which payloads were actually set.
 */
package com.brinedor.superflashlight.a;

import java.io.Serializable;

public class Message2 implements Serializable {
    /**
     * The kinds are plain ints, and no constructor checks them, so a message can carry any kind
     * value the caller passes.
     */
    public static final int TYPE_FLASH_SWITCH = 1;
    public static final int TYPE_POWER_INDICATOR = 2;
    public static final int TYPE_QUERY_FLASH_STATE = 3;
    public static final int TYPE_FLASH_STATE = 4;
    public static final int TYPE_CLOSE_SETTINGS = 5;

    /**
     * 自定义消息的类型
     */
    public int kind;
    /**
     * 是否被启用
     */
    public boolean isEnabled;
    /**
     * 消息的附带text
     */
    public String text;
    /**
     * 消息附带值
     */
    public int value;
    /**
     * 消息的附带数据对象
     */
    public Object data;

    public Message2(int kind, boolean isEnabled, Object data) {
        this.kind = kind;
        this.isEnabled = isEnabled;
        this.data = data;
    }

    /**
     * Sets the same two fields as the Object-first constructor further down; the two differ only
     * in argument order.
     */
    public Message2(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    public Message2(int kind, boolean isEnabled, int value) {
        this.kind = kind;
        this.isEnabled = isEnabled;
        this.value = value;
    }

    public Message2(int kind, int value) {
        this.kind = kind;
        this.value = value;
    }
    public Message2(int kind) {
        this.kind = kind;
    }

    public Message2(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public Message2(Object data, int kind) {
        this.data = data;
        this.kind = kind;
    }

    public Message2(int kind, int value ,String text) {
        this.kind = kind;
        this.value = value;
        this.text = text;
    }

    /**
     * 消息构造函数
     *
     * @param kind  消息的类型
     * @param text  消息附带的text
     * @param data  消息附带的数据对象
     */
    public Message2(int kind, String text, Object data) {
        this.kind = kind;
        this.text = text;
        this.data = data;
    }

    /**
     * 消息构造函数
     *
     * @param kind      消息的类型
     * @param isEnabled 消息的状态
     * @param value     消息附带的value
     * @param data      消息附带的数据对象
     */
    public Message2(int kind, boolean isEnabled, int value, Object data) {
        this.kind = kind;
        this.isEnabled = isEnabled;
        this.value = value;
        this.data = data;
    }

    /**
     * kind has no getter or setter here and is read and written only as a public field, unlike the
     * four payloads.
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
