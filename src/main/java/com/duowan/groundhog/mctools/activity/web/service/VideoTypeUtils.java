/*
 * Converts between string labels and small integer codes for video type and quality. getTypeCode
 * and getQualityCode map a string to a code from 0 to 3, falling back to 0 for null, empty or
 * unmatched input. getTypeName and getQualityName map codes 1 to 3 back to a label, and
 * getQualityLabel maps a quality string straight to a display label. Branches are tested in order,
 * so the first match wins and later duplicates never apply.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import com.selbezo.model.entity.StringUtils;

public class VideoTypeUtils {
    public static int getTypeCode(String type){
        int typeCode =0 ;
        if(StringUtils.isEmpty(type) || type.equals("")){
            typeCode = 0;
        } else if(type.equals("")){
            typeCode = 1;
        } else if(type.equals("")){
            typeCode = 2;
        } else if(type.equals("")){
            typeCode = 3;
        }
        return typeCode;
    }

    public static String getTypeName(int code){
        String typeName = "";
        switch (code){
            case 1:
                typeName = "";
                break;
            case 2:
                typeName = "";
                break;
            case 3:
                typeName = "";
                break;
            // Any code outside 1 to 3, including 0, returns the initial value of typeName.
            default:
        }
        return typeName;
    }

    public static int getQualityCode(String quality){
        int qualityCode =0 ;
        // Each quality code is matched by either of two alternative strings.
        if(StringUtils.isEmpty(quality) || quality.equals("") || quality.equals("")){
            qualityCode = 0;
        } else if(quality.equals("") || quality.equals("")){
            qualityCode = 1;
        } else if(quality.equals("") || quality.equals("")){
            qualityCode = 2;
        } else if(quality.equals("") || quality.equals("")){
            qualityCode = 3;
        }
        return qualityCode;
    }

    public static String getQualityName(int code){
        String qualityName = "";
        switch (code){
            case 1:
                qualityName = "";
                break;
            case 2:
                qualityName = "";
                break;
            case 3:
                qualityName = "";
                break;
            // Codes outside 1 to 3 return the initial value of qualityName.
            default:
        }
        return qualityName;
    }

    public static String getQualityLabel(String quality){
        String qualityLabel = "";
        if(StringUtils.isEmpty(quality) || quality.equals("")){
            qualityLabel = "";
        } else if(quality.equals("")) {
            qualityLabel = "";
        } else if(quality.equals("")){
            qualityLabel = "";
        } else if(quality.equals("")){
            qualityLabel = "";
        }
        // A string that matches no branch returns the initial value of qualityLabel.
        return qualityLabel;
    }
}
