// Stand-in for the Baidu OCR SDK's access token (com.baidu.ocr.sdk.model.AccessToken). The OCR
// stand-in never grants one.
package com.baidu.ocr.sdk.model;

public class AccessToken {
}
