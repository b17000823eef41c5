/*
 * Public mutable fields with no logic; the photo array is allocated at its full 1024 bytes and
 * holds zeros until filled.
 */
package com.telvetor;

import java.io.Serializable;

/**
 * The fields of an ID card as InvsUtil.IdCardByte2String reads them, and the 1024-byte photo.
 * It goes out as the "InvsIdCard" extra of a cmd-6 broadcast.
 */
public class InvsIdCard implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String sex;
	public String nation;
	public String birth;
	public String address;
	public String idNo = null;		// 身份证号码, 最后读取
	public String police;
	public String start;
	public String end;
	public byte[] wlt = new byte[1024];	// 照片数据
}
