/*
 * Checks a list of results against the chosen output format, then hands it to PdfFileController or
 * CsvFileController and returns the path of the written file. Company details held here go to
 * every PDF export, and setCompanyInformation changes them for later calls.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.OutPutFile

import android.content.Context
import kr.co.welrelix.homekit_ad_sdk.Controller.WelreLixException
import kr.co.welrelix.homekit_ad_sdk.Model.CompanyData
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.CommonDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.CsvFileDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.PdfFileDataClass
import kr.co.welrelix.homekit_ad_sdk.R

class ResultFileController (val context : Context)
{
    private var companyData : CompanyData

    /**
     * These details are used for PDF exports until setCompanyInformation is called.
     */
    init { this.companyData = CompanyData( "Example Corp.", "100, Example-ro, Example-si, 00000, Example Country", "+00 00 000 0000", "contact@company.example", R.drawable.img_logo_1drop ) }

    /**
     * Only exports started afterwards are affected; the object is stored as given.
     */
    fun setCompanyInformation(companyData : CompanyData) { this.companyData = companyData }

    fun setOutPutFileType(fileType: DataSet.FileType, fileList : List<CommonDataClass> ) : String
    {
        // All validation runs before anything is written, so a bad list throws WelreLixException
        // without creating a file. PDF needs exactly one element (HD300 otherwise) of type
        // PdfFileDataClass (HD301). For CSV, every element must be CsvFileDataClass; an empty list
        // passes.
        when(fileType)
        {
            DataSet.FileType.PDF -> {
                if (fileList.size != 1) throw WelreLixException(ErrorDataSet.ErrCode.HD300)
                if (fileList[0] !is PdfFileDataClass) throw WelreLixException(ErrorDataSet.ErrCode.HD301)
            }
            DataSet.FileType.CSV -> { fileList.forEach { if(it !is CsvFileDataClass) throw WelreLixException(ErrorDataSet.ErrCode.HD301) } }
        }

        return when(fileType)
        {
            DataSet.FileType.PDF -> {
                // The casts here and in the CSV branch rely on the type checks in the when above.
                // An empty CSV list produces a file with only the header line.
                val controller = PdfFileController(context, fileList[0] as PdfFileDataClass, companyData)
                controller.makePDFFile()
                controller.getFileRoute()
            }
            DataSet.FileType.CSV -> {
                val controller = CsvFileController(context, fileList as List<CsvFileDataClass>)
                controller.writeData()
                controller.getFileRoute()
            }
        }
    }
}
