package com.ralvalor.paint.core

import com.ralvalor.paint.model.Mesh3D
import com.ralvalor.paint.model.Skeleton3D

/** Результат деформации: меш + (опционально) костяк + позиции суставов (мировые). */
class Deformed3D(val mesh: Mesh3D, val skeleton: Skeleton3D?, val worldJoints: FloatArray?)
