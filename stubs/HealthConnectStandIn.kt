// Stand-in for Health Connect, a platform service that Robolectric does not publish: it publishes
// the service "healthconnect" through Robolectric's ShadowServiceManager and answers readRecords
// from the blood-glucose records it holds, filtered by the request's record type and time range,
// sorted by time in the requested order and cut to one page of the request's page size.
// Every other call keeps the platform interface's empty default. connect-client reads granted
// permissions from the package info, where grant() marks them as the permission screen would.
package stubs

import android.content.AttributionSource
import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.BloodGlucoseRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.units.BloodGlucose
import java.time.Instant
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class HealthConnectStandIn(packageName: String, glucoseMmol: Map<Instant, Double>) : IHealthConnectService.Default() {
    private val records = glucoseMmol.map { (time, mmol) ->
        val metadata = Metadata.Builder()
            .setId(UUID.randomUUID().toString())
            .setDataOrigin(DataOrigin.Builder().setPackageName(packageName).build())
            .build()
        BloodGlucoseRecord.Builder(metadata, time, 0, BloodGlucose.fromMillimolesPerLiter(mmol), 0, 0).build().toRecordInternal()
    }

    fun publish() = ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, this)

    fun grant(context: Context, permission: String) {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        val i = info.requestedPermissions!!.indexOf(permission)
        info.requestedPermissionsFlags!![i] = info.requestedPermissionsFlags!![i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
    }

    override fun readRecords(source: AttributionSource, request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
        val matched = records.filter {
            it.recordType == request.recordType && it.timeInMillis in request.startTime until request.endTime
        }.sortedBy { it.timeInMillis }
        val page = (if (request.isAscending) matched else matched.reversed()).take(request.pageSize)
        callback.onResult(ReadRecordsResponseParcel(RecordsParcel(page), -1L))
    }
}
