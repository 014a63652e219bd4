package app.landenor.libs.model;

import java.util.ArrayList;
import java.util.List;

import app.landenor.libs.ErrorCodeInfo;

/**
 * Error codes grouped by the part of the air conditioner they belong to.
 */
public class ErrorCodeGroups {
    public List<ErrorCodeInfo> indoorCodes = new ArrayList<>();
    public List<ErrorCodeInfo> outdoorCodes = new ArrayList<>();
    public List<ErrorCodeInfo> systemCodes = new ArrayList<>();
}
