/*
 * Re-decodes strings whose characters each hold one raw byte, and tests strings for non-ASCII
 * content. changeToBig5 and changeToCP1251 keep the low byte of each UTF-16 code unit and decode
 * those bytes as Big5 or CP1251. isNeedToTransfer counts zero bytes in the UTF-16LE form to test
 * for that one-byte shape. isChinese and isRussian look for default-charset bytes of 0x80 or more,
 * and isRussian also requires the ru_RU locale.
 */
package com.melrolia.music;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class StringParser
{
    public String changeToBig5(String str){
        int j = str.length();
        try {
            String string;
            // One slot per UTF-16 code unit, the same count as str.length(). A CR or LF slot
            // holds its own line-break byte.
            byte[]  resultByte = new byte[str.getBytes("UTF-16BE").length / 2];
            byte[] uni_str; 
            for(int i = 0; i < j; i++){
                if(str.substring(i, i+1).equals("\r") || str.substring(i, i+1).equals("\n")){
                    resultByte[i] = (byte) str.charAt(i);
                }else{
                    // A single code unit encodes to two big-endian bytes, so the inner loop runs
                    // only for k = 1 and keeps the low byte: U+00A4 gives 00 A4 and stores 0xA4,
                    // while any high byte is dropped.
                    uni_str = str.substring(i, i+1).getBytes("UTF-16BE");
                    for(int k = 1; k < uni_str.length; k++){
                        resultByte[i] = uni_str[k];
                    }
                }
            }
            string = new String(resultByte, "Big5");
            return string;
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Same byte extraction as changeToBig5, but the default locale is logged first and the bytes
     * are decoded as CP1251.
     */
    public String changeToCP1251(String str){
        Log.d("StringParser", systemLanguageGet());
        int j = str.length();
        try {
            String string;
            byte[]  resultByte = new byte[str.getBytes("UTF-16BE").length / 2];
            byte[] uni_str; 
                for(int i = 0; i < j; i++){
                    if(str.substring(i, i+1).equals("\r") || str.substring(i, i+1).equals("\n")){
                        resultByte[i] = (byte) str.charAt(i);
                    }else{
                        uni_str = str.substring(i, i+1).getBytes("UTF-16BE");
                        for(int k = 1; k < uni_str.length; k++){
                            resultByte[i] = uni_str[k];
                        }
                    }
                }
            string = new String(resultByte, "CP1251");
            return string;
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return null;
        }
    }
    
    public boolean isChinese(String str){   
        if(str != null){
            // getBytes() uses the platform default charset, and Java bytes are signed, so any byte
            // of 0x80 or more reads as negative and marks a non-ASCII character.
            byte[] test = str.getBytes();
            for(int i = 0; i < test.length; i++){
                if(test[i] < 0) 
                    return true;
            }
            return false;
        }
        return false;
    } 
    
    public boolean isRussian(String str){   
        if(str != null){
            byte[] test = str.getBytes();
            for(int i = 0; i < test.length; i++){
                if(test[i] < 0){
                    System.out.println("Is russian");
                    // A high byte returns true only under the ru_RU locale; in any other locale
                    // the scan goes on and the method ends with false.
                    if (systemLanguageGet().equals("ru_RU"))
                        return true;
                    }
                }
            System.out.println("Is not russian");
            return false;
        }
        return false;
    } 
    
    public boolean isNeedToTransfer(String str){   
        boolean isBig5 = false;
        int k;
        k = 0;
        
        if(str != null){
            byte[] test = null;
            try{
                // Each code unit becomes two little-endian bytes, so "ab" gives 61 00 62 00: two
                // zeros out of four bytes, and the method returns true.
                test = str.getBytes("UTF-16LE");
                for(int i = 0; i < test.length; i++){
                    if(test[i] == 0)
                        k++;
                }
                // An empty string has no bytes, so 0 equals 0 and it returns true; null skips to
                // false.
                if(k == (test.length / 2))
                    isBig5 = true;
                return isBig5;
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            
        }
        return false;
    } 
    private String systemLanguageGet() {
        Locale local = java.util.Locale.getDefault();
        return local.toString();
    }
}
