/*
 * Create-PDF options extended with an export format, an OCR switch and an OCR language, all fixed
 * at construction. SVExportPDFAsyncTask copies these three into its request body when its options
 * are of this type; everything else goes to SVCPDFOptions.
 */
package com.adobe.libs.services.epdf;

import com.adobe.libs.services.SVAssetSpec;
import com.adobe.libs.services.cpdf.SVCPDFOptions;

public class SVEPDFOptions extends SVCPDFOptions
{
    public final String mFormat;
    public final boolean mDoOCR;
    public final String mOCRLang;

    public SVEPDFOptions(boolean sendEmailOnError, String format, boolean doOCR, String ocrLang,
                             SVAssetSpec assetSpec, boolean synchronous,
                             String outputMode, String destinationFolderID, String outputType, AIC_URI_TYPE uriType,
                             String externalProviderName)
    {
        super(sendEmailOnError, assetSpec, synchronous, outputMode, destinationFolderID, outputType, uriType,
        externalProviderName);

        mFormat = format;
        mDoOCR = doOCR;
        mOCRLang = ocrLang;
    }

}
