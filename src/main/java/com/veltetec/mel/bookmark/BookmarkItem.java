/*
 * Plain holder for one bookmark: provider and service ids and names, plus optional provider detail
 * and three optional arrays. BookmarkManager writes these to XML and reads them back, and leaves
 * null ones out of the file.
 */
package com.veltetec.mel.bookmark;

import com.veltetec.mel.provider.GetProviderAdditionalInfoService;
import com.veltetec.mel.provider.GetProviderAdditionalTownshipInfoService;
import com.veltetec.mel.provider.GetServiceProviderInfoService;
import com.veltetec.mel.services.GetServiceService;

public class BookmarkItem {

    public String providerId;
    public String providerName;
    public String serviceId;
    public String serviceName;

    public GetServiceProviderInfoService.ProviderInfoItem providerInfoItem;
    public GetProviderAdditionalInfoService.AdditionalInfoItem[] additionalInfoItems;
    public GetServiceService.ServiceItem[] otherServiceItems;
    public GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem[] townshipItems;
}
